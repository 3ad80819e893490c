/*
 * Remote-call form of a key and the text to translate and save.
 */
package com.garridor.infra.facade.request;

import lombok.Data;

import java.io.Serializable;

/**
 * 待翻译并保存的文本
 */
@Data
public class TranslateAndSaveRequest implements Serializable {

    private String key;

    private String text;
}
