/*
 * Stand-in for the maker's common library, which cannot be had here: only the members this project calls.
 */
package com.garridor.common.util.exception;

public class BizException extends RuntimeException {

    private final int code;

    public BizException(int code, String message) {
        super(message);
        this.code = code;
    }
}
