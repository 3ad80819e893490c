/*
 * Stand-in for the maker's common library, which cannot be had here: only the members this project calls.
 */
package com.garridor.common.util.result;

public class ResultUtil {

    public static <T> Result<T> success(T data) {
        Result<T> result = new Result<>();
        result.setData(data);
        return result;
    }
}
