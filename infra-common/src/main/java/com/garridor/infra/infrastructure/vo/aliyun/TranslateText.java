/*
 * An immutable, builder-created pair of a source text and its translation, with both language
 * codes.
 */
package com.garridor.infra.infrastructure.vo.aliyun;

import lombok.Builder;
import lombok.Getter;

/**
 * @description 翻译文本
 */
@Getter
@Builder
public class TranslateText {
    private final String sourceLanguage;
    private final String targetLanguage;

    private final String text;
    private final String targetText;
}
