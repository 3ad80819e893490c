/*
 * Exception for business warnings. BaseException.catchCause returns its message unchanged and logs
 * it at warn level. The warn factories return an instance, and the assert helpers throw one.
 */
package com.garridor.infra.infrastructure.common.exception;

import com.garridor.infra.infrastructure.common.BaseException;

import java.util.function.Supplier;

/**
 * @Description : 这个异常 统一处理, 业务告警也在里面
 */
public class WarnException extends BaseException {

    public WarnException(String message) {
        super(message);
    }

    public WarnException(String message, Throwable cause) {
        super(message, cause);
    }

    public static WarnException warn(String message) {
        return new WarnException(message);
    }

    public static WarnException warn(String message, Throwable ex) {
        return new WarnException(message, ex);
    }

    public static void assertEq(boolean equals, String message) {
        if (!equals) {
            throw new WarnException(message);
        }
    }

    /**
     * The inverse of assertEq: throws when the condition is true.
     */
    public static void assertNotEq(boolean equals, String message) {
        if (equals) {
            throw new WarnException(message);
        }
    }

    /**
     * The supplier is called only when the check fails, so building the message costs nothing on
     * success.
     */
    public static void assertEq(boolean equals, Supplier<String> message) {
        if (!equals) {
            throw new WarnException(message.get());
        }
    }
}
