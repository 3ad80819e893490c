/*
 * Base unchecked exception for the module, plus a static helper that turns any throwable into a
 * message for callers. The helper first unwraps a CompletionException or ErrorException found as
 * the cause. It then returns the raw message for warnings, a prefixed message for ErrorException
 * and a fixed text for anything else, logging each at warn or error level.
 */
package com.garridor.infra.infrastructure.common;

import com.garridor.infra.infrastructure.common.exception.ErrorException;
import com.garridor.infra.infrastructure.common.exception.WarnException;

import java.util.concurrent.CompletionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseException extends RuntimeException {

    private static final Logger log = LoggerFactory.getLogger(BaseException.class);

    public BaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public BaseException(String message) {
        super(message);
    }

    /**
     * Cause checks run before the type checks, so a CompletionException wrapping WarnException "x"
     * recurses once and returns "x", logged at warn. A null argument fails on getCause().
     */
    public static String catchCause(Throwable throwable) {
        if (throwable.getCause() instanceof CompletionException) {
            return catchCause(throwable.getCause());
        }
        if (throwable.getCause() instanceof ErrorException) {
            return catchCause(throwable.getCause());
        }
        if (throwable instanceof WarnException) {
            log.warn("业务告警, {}", throwable.getMessage(), throwable);
            return throwable.getMessage();
        }
        if (throwable instanceof ErrorException) {
            log.error("系统异常, {}", throwable.getMessage(), throwable);
            return "系统异常, Message: " + throwable.getMessage();
        }
        log.error("系统未知异常, {}", throwable.getMessage(), throwable);
        return "系统未知异常";
    }
}
