/*
 * Translates batches of plain text through the Aliyun machine translation client. The list
 * overload loops over target languages and calls the single-language overload, which numbers the
 * texts, sends them as one JSON map and matches each returned index back to its source text.
 * Failures are logged and give empty or partial lists instead of exceptions.
 */
package com.garridor.infra.infrastructure.service.aliyun;

import com.aliyun.alimt20181012.Client;
import com.aliyun.alimt20181012.models.GetBatchTranslateRequest;
import com.aliyun.alimt20181012.models.GetBatchTranslateResponse;
import com.aliyun.alimt20181012.models.GetBatchTranslateResponseBody;
import com.aliyun.teaopenapi.models.Config;
import com.garridor.infra.infrastructure.common.GsonUtils;
import com.garridor.infra.infrastructure.vo.aliyun.TranslateText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AliyunService {

    private static final Logger log = LoggerFactory.getLogger(AliyunService.class);

    /**
     * Stays null if construction failed; each call that reaches the request then fails inside the
     * try and returns an empty list.
     */
    private Client client;

    public AliyunService(Config config) {
        try {
            this.client = new Client(config);
        } catch (Throwable e) {
            log.error("AliyunService init failed", e);
        }
    }

    /**
     * Results for all targets are joined in the order of targetLanguages; a null or empty list of
     * either kind returns an empty list without logging.
     */
    public List<TranslateText> translateFormText(String sourceLanguage, List<String> targetLanguages, List<String> texts) {
        if (CollectionUtils.isEmpty(targetLanguages) || CollectionUtils.isEmpty(texts)) {
            return Collections.emptyList();
        }

        List<TranslateText> result = new ArrayList<>();
        for (String targetLanguage : targetLanguages) {
            result.addAll(translateFormText(sourceLanguage, targetLanguage, texts));
        }
        return result;
    }


    public List<TranslateText> translateFormText(String sourceLanguage, String targetLanguage, Collection<String> texts) {

        if (StringUtils.isEmpty(sourceLanguage)) {
            log.info("AliyunService sourceLanguage is empty");
            return Collections.emptyList();
        }
        if (StringUtils.isEmpty(targetLanguage)) {
            log.info("AliyunService targetLanguage is empty");
            return Collections.emptyList();
        }
        if (CollectionUtils.isEmpty(texts)) {
            log.info("AliyunService text is empty");
            return Collections.emptyList();
        }

        // Keys are positions in iteration order, e.g. texts [a, b] become {0: a, 1: b}; the
        // service echoes these keys as index, which is how translations are matched back, and
        // duplicate texts get separate keys.
        Map<Integer, String> sourceText = new HashMap<>();
        AtomicInteger incrIndex = new AtomicInteger(0);
        for (String text : texts) {
            sourceText.put(incrIndex.getAndIncrement(), text);
        }

        GetBatchTranslateRequest request = new GetBatchTranslateRequest();
        request.setFormatType("text");
        request.setSourceLanguage(sourceLanguage);
        request.setTargetLanguage(targetLanguage);
        request.setScene("general");
        request.setApiType("translate_standard");
        // Gson writes the map as a JSON object with string keys, e.g. {"0":"a","1":"b"}.
        request.setSourceText(GsonUtils.gson.toJson(sourceText));

        try {
            GetBatchTranslateResponse response = client.getBatchTranslate(request);

            log.info("AliyunService translateFormText, Request: [{}], Response: [{}]", GsonUtils.gson.toJson(request), GsonUtils.gson.toJson(response));

            GetBatchTranslateResponseBody responseBody = response.getBody();
            // A non-200 body code is only logged; processing goes on with whatever translated list
            // came back.
            if (responseBody.getCode() != 200) {
                log.warn("AliyunService translateFormText failed, Request: [{}], Response: [{}]", GsonUtils.gson.toJson(request), GsonUtils.gson.toJson(responseBody));
            }

            List<TranslateText> result = new ArrayList<>();

            for (Map<String, ?> translatedItem : responseBody.getTranslatedList()) {
                // Each item has its own code; only items with code "200" are kept, so the result
                // may be shorter than texts and follows response order.
                if (translatedItem.get("code").equals("200")) {
                    int index = Integer.parseInt(translatedItem.get("index").toString());
                    // The language reported by the service, not the sourceLanguage argument, goes
                    // into the result.
                    String detectedLanguage = translatedItem.get("detectedLanguage").toString();
                    String translated = translatedItem.get("translated").toString();
                    String text = sourceText.get(index);

                    result.add(
                            TranslateText.builder()
                                    .text(text)
                                    .targetText(translated)
                                    .sourceLanguage(detectedLanguage)
                                    .targetLanguage(targetLanguage)
                                    .build());
                } else {
                    log.info("AliyunService translateFormText failed, Response: [{}]", GsonUtils.gson.toJson(translatedItem));
                }
            }

            return result;
        } catch (Throwable e) {
            // Any error, including a null client or missing response fields, drops the whole batch
            // for this target language.
            log.warn("AliyunService translateFormText failed, Request: [{}]", GsonUtils.gson.toJson(request), e);
            return Collections.emptyList();
        }
    }
}
