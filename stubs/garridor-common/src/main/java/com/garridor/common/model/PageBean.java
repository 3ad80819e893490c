/*
 * Stand-in for the maker's common library, which cannot be had here: only the members this project calls.
 */
package com.garridor.common.model;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class PageBean<T> implements Serializable {

    private final int page;

    private final int pageSize;

    private final int total;

    private List<T> resultObj;
}
