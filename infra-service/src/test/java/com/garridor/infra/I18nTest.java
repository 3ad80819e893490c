/*
 * Exercises I18nFacade, AliyunFacade and TranslateFacade end to end and reads the i18n_properties
 * table directly with jdbcTemplate. Each test instance uses a random key, so rows written by other
 * tests do not collide. Expected translations follow the pattern "[lang] text". The recorded
 * source language depends on whether the text was translated or matched to an already stored key.
 */
package com.garridor.infra;

import static org.assertj.core.api.Assertions.assertThat;

import com.garridor.infra.facade.AliyunFacade;
import com.garridor.infra.facade.I18nFacade;
import com.garridor.infra.facade.TranslateFacade;
import com.garridor.infra.facade.request.TranslateAndSaveRequest;
import com.garridor.infra.facade.response.GetMessageResp;
import com.garridor.infra.facade.response.TranslateResponse;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Translation through the Aliyun stand-in, and i18n messages stored once per key and language.
 */
class I18nTest extends ServiceTestBase {

    @Autowired
    private I18nFacade i18nFacade;

    @Autowired
    private AliyunFacade aliyunFacade;

    @Autowired
    private TranslateFacade translateFacade;

    /**
     * JUnit creates a new instance for each test method by default, so each test gets its own UUID
     * key.
     */
    private final String key = "goods.name." + UUID.randomUUID();

    private static TranslateAndSaveRequest request(String key, String text) {
        TranslateAndSaveRequest request = new TranslateAndSaveRequest();
        request.setKey(key);
        request.setText(text);
        return request;
    }

    private List<Map<String, Object>> rows(String key) {
        // The key column is backquoted because key is a reserved word in MySQL. Ordering by
        // target_language keeps containsExactly stable, for example fr before ja.
        return jdbcTemplate.queryForList("select source_language, target_language, message from i18n_properties where `key` = ? order by target_language", key);
    }

    @Test
    void translateAndSaveV2StoresEachLanguage() {
        assertThat(i18nFacade.translateAndSaveV2(List.of("fr", "ja"), List.of(request(key, "Hello"))).getData()).isTrue();

        // One row is stored per target language, and English input is recorded with
        // source_language en.
        assertThat(rows(key)).containsExactly(
                Map.of("source_language", "en", "target_language", "fr", "message", "[fr] Hello"),
                Map.of("source_language", "en", "target_language", "ja", "message", "[ja] Hello"));
    }

    @Test
    void translateAndSaveUsesRowAsKeyAndText() {
        String row = "Bonjour " + key;
        i18nFacade.translateAndSave(List.of(row), List.of("en"));

        assertThat(rows(row)).extracting(r -> r.get("message")).containsExactly("[en] " + row);
    }

    @Test
    void secondSaveOfSameKeyStoresNothingNew() {
        i18nFacade.translateAndSaveV2(List.of("fr"), List.of(request(key, "Hello")));
        // The second save carries new text for the same key and language, yet the first message
        // stays, so stored messages are not overwritten.
        i18nFacade.translateAndSaveV2(List.of("fr"), List.of(request(key, "Goodbye")));

        assertThat(rows(key)).extracting(r -> r.get("message")).containsExactly("[fr] Hello");
    }

    @Test
    void textStoredAsKeyReusesItsMessage() {
        i18nFacade.translateAndSaveV2(List.of("fr"), List.of(request(key, "Hello")));
        String other = key + ".copy";

        // Here the text equals an already stored key. The fr message stored for that key is reused
        // for the new key, and source_language is left empty instead of being detected.
        i18nFacade.translateAndSaveV2(List.of("fr"), List.of(request(other, key)));

        assertThat(rows(other)).containsExactly(Map.of("source_language", "", "target_language", "fr", "message", "[fr] Hello"));
    }

    @Test
    void getByKeysAnswersStoredMessages() {
        i18nFacade.translateAndSaveV2(List.of("fr"), List.of(request(key, "Hello")));

        List<GetMessageResp> messages = i18nFacade.getByKeys("fr", List.of(key)).getData();

        assertThat(messages).extracting(GetMessageResp::getKey, GetMessageResp::getMessage).containsExactly(org.assertj.core.groups.Tuple.tuple(key, "[fr] Hello"));
        // a second read comes from the cache and says the same
        assertThat(i18nFacade.getByKeys("fr", List.of(key)).getData()).extracting(GetMessageResp::getMessage).containsExactly("[fr] Hello");
    }

    @Test
    void keyWithoutMessageAndEmptyListsAnswerNothing() {
        // An unknown key still answers one entry, with an empty message. An empty language or an
        // empty key list answers no entries at all.
        assertThat(i18nFacade.getByKeys("fr", List.of(key)).getData()).extracting(GetMessageResp::getMessage).containsExactly("");
        assertThat(i18nFacade.getByKeys("", List.of(key)).getData()).isEmpty();
        assertThat(i18nFacade.getByKeys("fr", Collections.emptyList()).getData()).isEmpty();

        // With no target languages nothing is stored, even though there is text to translate.
        i18nFacade.translateAndSaveV2(Collections.emptyList(), List.of(request(key, "Hello")));
        assertThat(rows(key)).isEmpty();
    }

    @Test
    void translateFormTextTranslatesOneText() {
        assertThat(aliyunFacade.translateFormText("你好", "zh", "en").getData()).isEqualTo("[en] 你好");
    }

    @Test
    void translateDetectsSourceLanguage() {
        TranslateResponse response = translateFacade.translate("こんにちは", "en");

        // The source comes back detected as ja, even though the facade sent auto.
        assertThat(response.getSourceLanguage()).isEqualTo("ja");
        assertThat(response.getTargetLanguage()).isEqualTo("en");
        assertThat(response.getText()).isEqualTo("こんにちは");
        assertThat(response.getTargetText()).isEqualTo("[en] こんにちは");
    }
}
