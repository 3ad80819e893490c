/*
 * Stand-in for the maker's common library, which cannot be had here: only the members this project calls.
 */
package com.garridor.common.util;

import com.garridor.common.util.exception.BizException;

public class AssertsUtil {

    public static void isNull(Object object, int code, String message) {
        if (object == null) {
            throw new BizException(code, message);
        }
    }
}
