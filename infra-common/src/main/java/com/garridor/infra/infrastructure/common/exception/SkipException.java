/*
 * BaseException subtype with a factory; catchCause has no branch for it, so it takes the
 * unknown-error path there.
 */
package com.garridor.infra.infrastructure.common.exception;

import com.garridor.infra.infrastructure.common.BaseException;

public class SkipException extends BaseException {

    public SkipException(String message, Throwable cause) {
        super(message, cause);
    }

    public SkipException(String message) {
        super(message);
    }

    public static SkipException skip(String msg, Throwable ex) {
        return new SkipException(msg, ex);
    }
}
