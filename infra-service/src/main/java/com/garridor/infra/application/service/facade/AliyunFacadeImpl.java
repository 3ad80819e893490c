/*
 * Exposes single-text translation over Dubbo. It wraps the one text in a singleton list for
 * AliyunService and turns the first returned TranslateText into the Result's data.
 */
package com.garridor.infra.application.service.facade;

import com.garridor.common.util.result.Result;
import com.garridor.common.util.result.ResultUtil;
import com.garridor.infra.facade.AliyunFacade;
import com.garridor.infra.infrastructure.service.aliyun.AliyunService;
import com.garridor.infra.infrastructure.vo.aliyun.TranslateText;

import java.util.Collections;

import javax.annotation.Resource;

import org.apache.dubbo.config.annotation.Service;

/**
 * 阿里云机器翻译
 */
@Service
public class AliyunFacadeImpl implements AliyunFacade {

    @Resource
    private AliyunService aliyunService;

    /**
     * The translated text, null when the translation failed.
     */
    @Override
    public Result<String> translateFormText(String content, String sourceLanguage, String targetLanguage) {
        // Only the first TranslateText is read. An empty list still produces a success Result
        // whose data is null, not an error Result.
        return ResultUtil.success(aliyunService.translateFormText(sourceLanguage, targetLanguage, Collections.singletonList(content))
                .stream().findFirst().map(TranslateText::getTargetText).orElse(null));
    }
}
