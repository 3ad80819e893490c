/*
 * Dubbo facade for i18n messages. Two save entry points build TranslateAndSaveParam lists and hand
 * them, with the target languages, to I18nPropertiesService.translateAndSave. The lookup maps the
 * stored properties to key and message responses. Both saves answer TRUE once the service returns
 * without throwing, and they differ only in how key and text are filled. Their argument order also
 * differs: translateAndSave takes rows first, while translateAndSaveV2 takes languages first.
 */
package com.garridor.infra.application.service.facade;

import com.garridor.common.util.BeanUtil;
import com.garridor.common.util.result.Result;
import com.garridor.common.util.result.ResultUtil;
import com.garridor.infra.domain.service.I18nPropertiesService;
import com.garridor.infra.domain.vo.vo.i18n.TranslateAndSaveParam;
import com.garridor.infra.facade.I18nFacade;
import com.garridor.infra.facade.request.TranslateAndSaveRequest;
import com.garridor.infra.facade.response.GetMessageResp;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.dubbo.config.annotation.Service;

/**
 * 国际化: 翻译保存与查询
 */
@Service
public class I18nFacadeImpl implements I18nFacade {

    @Resource
    private I18nPropertiesService i18nPropertiesService;

    /**
     * Each row is both its key and its text.
     */
    @Override
    public Result<Boolean> translateAndSave(List<String> rows, List<String> targetLanguages) {
        // Keys built this way can hold spaces and whole sentences. For example, the row "Bonjour
        // x" is stored under key "Bonjour x" and translated from that same text.
        List<TranslateAndSaveParam> params = rows.stream().map(row -> {
            TranslateAndSaveParam param = new TranslateAndSaveParam();
            param.setKey(row);
            param.setText(row);
            return param;
        }).collect(Collectors.toList());
        i18nPropertiesService.translateAndSave(targetLanguages, params);
        return ResultUtil.success(Boolean.TRUE);
    }

    @Override
    public Result<Boolean> translateAndSaveV2(List<String> targetLanguages, List<TranslateAndSaveRequest> requests) {
        List<TranslateAndSaveParam> params = requests.stream().map(request -> {
            TranslateAndSaveParam param = new TranslateAndSaveParam();
            // Key and text reach the param only through BeanUtil.copyProperties, not through
            // explicit setters as in translateAndSave.
            BeanUtil.copyProperties(request, param);
            return param;
        }).collect(Collectors.toList());
        i18nPropertiesService.translateAndSave(targetLanguages, params);
        return ResultUtil.success(Boolean.TRUE);
    }

    /**
     * A key with no message comes back with an empty one.
     */
    @Override
    public Result<List<GetMessageResp>> getByKeys(String language, List<String> keys) {
        // Responses follow the order and count of what the service returns. I18nTest expects one
        // entry per key for a real language, and none for an empty language or an empty key list.
        List<GetMessageResp> messages = i18nPropertiesService.get(language, keys).stream().map(properties -> {
            GetMessageResp resp = new GetMessageResp();
            resp.setKey(properties.getKey());
            resp.setMessage(properties.getMessage());
            return resp;
        }).collect(Collectors.toList());
        return ResultUtil.success(messages);
    }
}
