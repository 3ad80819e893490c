package com.garridor.infra.domain.entity;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

import lombok.Data;

/**
 * 国际化文本, 每个 key 每种语言一条
 */
@Data
public class I18nProperties {

    private Long id;

    private String sourceLanguage;

    private String targetLanguage;

    private String key;

    private String message;

    /**
     * Lowercase hex MD5 of the UTF-8 key.
     */
    public String getKeyMd5() {
        return key == null ? null : Hashing.md5().hashString(key, Charsets.UTF_8).toString();
    }
}
