/*
 * Fills in stored translations of keyed texts for each target language, and reads stored
 * translations back. For each language it loads the non-empty rows for both the keys and their
 * source texts, and skips keys that are already translated. When a source text is itself a
 * translated key, its message is copied; only the remaining texts go to the Aliyun translation
 * service. New rows for all languages are collected and saved in one repository call at the end.
 */
package com.garridor.infra.domain.service;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.garridor.infra.domain.entity.I18nProperties;
import com.garridor.infra.domain.repository.II18nPropertiesRepository;
import com.garridor.infra.domain.vo.vo.i18n.TranslateAndSaveParam;
import com.garridor.infra.infrastructure.service.aliyun.AliyunService;
import com.garridor.infra.infrastructure.vo.aliyun.TranslateText;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * 国际化
 */
@Service
public class I18nPropertiesService {

    private final II18nPropertiesRepository ii18nPropertiesRepository;

    private final AliyunService aliyunService;

    public I18nPropertiesService(II18nPropertiesRepository ii18nPropertiesRepository, AliyunService aliyunService) {
        this.ii18nPropertiesRepository = ii18nPropertiesRepository;
        this.aliyunService = aliyunService;
    }

    /**
     * 翻译并保存
     */
    public void translateAndSave(List<String> targetLanguages, List<TranslateAndSaveParam> params) {
        // Duplicate keys keep their first text. A null text makes toMap throw.
        Map<String, String> keyTexts = params.stream()
                .collect(Collectors.toMap(TranslateAndSaveParam::getKey, TranslateAndSaveParam::getText, (k1, k2) -> k1));
        List<I18nProperties> inserts = new LinkedList<>();
        // Texts are looked up alongside keys so that a text already stored as a key can reuse that
        // key's translation instead of calling the translator.
        Set<String> keysAndTexts = ImmutableSet.<String>builder().addAll(keyTexts.keySet()).addAll(keyTexts.values()).build();
        for (String targetLanguage : targetLanguages) {
            // A fresh copy is made for each language, because keys are removed from it as they are
            // found to be translated.
            Set<String> keys = new HashSet<>(keyTexts.keySet());
            // Rows with empty messages are dropped by getNotEmpty, so a key whose stored
            // translation is blank is translated again.
            List<I18nProperties> propertiesDBList = getNotEmpty(targetLanguage, keysAndTexts);
            propertiesDBList.stream().map(I18nProperties::getKey).forEach(keys::remove);
            Map<String, I18nProperties> keyPropertiesDB = propertiesDBList.stream()
                    .collect(Collectors.toMap(I18nProperties::getKey, Function.identity()));
            Map<String, String> waitTranslateTexts = new HashMap<>();
            for (String key : keys) {
                String value = keyTexts.get(key);
                // 原文本身已作为key存在翻译时直接复用，否则待翻译
                if (keyPropertiesDB.containsKey(value)) {
                    I18nProperties i18nPropertiesDB = keyPropertiesDB.get(value);
                    I18nProperties i18nProperties = new I18nProperties();
                    // The source language of a copied message is not known, so it is left empty.
                    i18nProperties.setSourceLanguage("");
                    i18nProperties.setTargetLanguage(targetLanguage);
                    i18nProperties.setKey(key);
                    i18nProperties.setMessage(i18nPropertiesDB.getMessage());
                    inserts.add(i18nProperties);
                } else {
                    waitTranslateTexts.put(key, value);
                }
            }
            // Each distinct text is sent once with source language "auto". Results are indexed by
            // their original text, so keys that share a text get the same translation.
            Map<String, TranslateText> translateTexts = aliyunService.translateFormText("auto", targetLanguage, Sets.newHashSet(waitTranslateTexts.values())).stream().collect(Collectors.toMap(TranslateText::getText, Function.identity()));
            waitTranslateTexts.forEach((key, value) -> {
                TranslateText translateText = translateTexts.get(value);
                I18nProperties i18nProperties = new I18nProperties();
                i18nProperties.setSourceLanguage(translateText.getSourceLanguage());
                i18nProperties.setTargetLanguage(translateText.getTargetLanguage());
                i18nProperties.setKey(key);
                i18nProperties.setMessage(translateText.getTargetText());
                inserts.add(i18nProperties);
            });


        }
        // Written once after every language is processed, so an exception in any language leaves
        // nothing saved.
        ii18nPropertiesRepository.save(inserts);
    }


    /**
     * 查询：被查询的内容限制有值
     */
    public List<I18nProperties> getNotEmpty(String targetLanguage, Collection<String> keys) {
        List<I18nProperties> src = ii18nPropertiesRepository.getByKey(targetLanguage, keys);
        // Keeps only rows whose message is neither null nor empty.
        return src.stream().filter(val -> StringUtils.isNotEmpty(val.getMessage())).collect(Collectors.toList());
    }

    /**
     * 直接查询
     */
    public List<I18nProperties> get(String targetLanguage, Collection<String> keys) {
        // Unlike getNotEmpty, this also returns rows whose message is empty.
        return ii18nPropertiesRepository.getByKey(targetLanguage, keys);
    }

}
