/*
 * Converts strings to and from Snappy-compressed bytes. Null input maps to empty output, and
 * IOException is wrapped in ErrorException.
 */
package com.garridor.infra.infrastructure.common;

import com.garridor.infra.infrastructure.common.exception.ErrorException;

import java.io.IOException;
import java.util.Objects;

import org.xerial.snappy.Snappy;

public class SnappyUtils {

    /**
     * A null value gives a zero-length array, with no compression applied.
     */
    public static byte[] compress(String value) {
        if (Objects.isNull(value)) {
            return "".getBytes();
        }
        try {
            return Snappy.compress(value);
        } catch (IOException e) {
            throw ErrorException.error("Snappy数据压缩失败, ObjClass = ["+value.getClass().getName()+"]", e);
        }
    }

    /**
     * A null array gives "". The failure message concatenates the array itself, which prints its
     * type and identity hash, not its bytes.
     */
    public static String uncompress(byte[] val) {
        if (Objects.isNull(val)) {
            return "";
        }
        try {
            return Snappy.uncompressString(val);
        } catch (IOException e) {
            throw ErrorException.error("Snappy数据解压失败, Val = ["+ val +"]", e);
        }
    }
}
