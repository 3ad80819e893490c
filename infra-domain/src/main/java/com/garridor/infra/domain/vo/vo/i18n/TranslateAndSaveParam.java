/*
 * Pairs a text to translate with the key it is saved under.
 */
package com.garridor.infra.domain.vo.vo.i18n;

import lombok.Data;

/**
 * 待翻译并保存的文本
 */
@Data
public class TranslateAndSaveParam {

    private String key;

    private String text;
}
