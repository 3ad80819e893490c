/*
 * An exception derived from WarnException, with two static guards: assertEq throws it when the
 * condition is false, and assertNotEq throws it when the condition is true.
 */
package com.garridor.infra.infrastructure.vo;

import com.garridor.infra.infrastructure.common.exception.WarnException;

public class CloseException extends WarnException {
    public CloseException(String message) {
        super(message);
    }

    public static void assertNotEq(boolean bool, String message) {
        if (bool) {
            throw new CloseException(message);
        }
    }

    public static void assertEq(boolean bool, String message) {
        if (!bool) {
            throw new CloseException(message);
        }
    }
}
