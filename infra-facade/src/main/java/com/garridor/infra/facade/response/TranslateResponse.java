/*
 * Serializable holder of four String fields; Lombok @Data generates accessors, equals, hashCode
 * and toString.
 */
package com.garridor.infra.facade.response;

import lombok.Data;

import java.io.Serializable;

@Data
public class TranslateResponse implements Serializable {

    private String sourceLanguage;

    private String targetLanguage;

    private String text;

    private String targetText;
}
