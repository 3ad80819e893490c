/*
 * Translates one text over Dubbo with the source language set to auto. It copies the first
 * returned TranslateText's properties into a TranslateResponse.
 */
package com.garridor.infra.application.service.facade;

import com.garridor.common.util.BeanUtil;
import com.garridor.infra.facade.TranslateFacade;
import com.garridor.infra.facade.response.TranslateResponse;
import com.garridor.infra.infrastructure.service.aliyun.AliyunService;

import java.util.Collections;

import javax.annotation.Resource;

import org.apache.dubbo.config.annotation.Service;

/**
 * 翻译, 源语言自动识别
 */
@Service
public class TranslateFacadeImpl implements TranslateFacade {

    @Resource
    private AliyunService aliyunService;

    /**
     * null when the translation failed.
     */
    @Override
    public TranslateResponse translate(String text, String targetLanguage) {
        // The copied properties carry the detected source language, the target language, the
        // original text and the target text. I18nTest expects ja as the source for こんにちは.
        return aliyunService.translateFormText("auto", targetLanguage, Collections.singletonList(text)).stream().findFirst().map(translateText -> {
            TranslateResponse response = new TranslateResponse();
            BeanUtil.copyProperties(translateText, response);
            return response;
        }).orElse(null);
    }
}
