/*
 * Stand-in for the maker's common library, which cannot be had here: only the members this project calls.
 */
package com.garridor.common.util.result;

import java.io.Serializable;

import lombok.Data;

@Data
public class Result<T> implements Serializable {

    private T data;
}
