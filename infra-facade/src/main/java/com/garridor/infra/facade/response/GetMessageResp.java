/*
 * Returns one internationalized message together with its key.
 */
package com.garridor.infra.facade.response;

import lombok.Data;

import java.io.Serializable;

/**
 * 国际化文本
 */
@Data
public class GetMessageResp implements Serializable {

    private String key;

    private String message;
}
