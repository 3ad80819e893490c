/*
 * BaseException subtype for system errors. BaseException.catchCause logs these at error level and
 * unwraps them when they appear as a cause. The static error factories return rather than throw,
 * so call sites write throw ErrorException.error(...).
 */
package com.garridor.infra.infrastructure.common.exception;

import com.garridor.infra.infrastructure.common.BaseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorException extends BaseException {

    private static final Logger log = LoggerFactory.getLogger(ErrorException.class);

    public ErrorException(String message, Throwable cause) {
        super(message, cause);
    }

    public ErrorException(String message) {
        super(message);
    }

    /**
     * Throws only when the condition is false.
     */
    public static void assertEq(boolean equals, String message) {
        if (!equals) {
            throw new ErrorException(message);
        }
    }

    public static ErrorException error(String message, Throwable ex) {
        return new ErrorException(message, ex);
    }

    public static ErrorException error(String message) {
        return new ErrorException(message);
    }
}
