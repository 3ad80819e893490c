package com.garridor.infra.infrastructure.vo.baidudrive;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * @Description: 文件缩略图url
 */
@Builder
@Getter
@EqualsAndHashCode
public class FileThumb {

    /** 图标缩略图 */
    private final String icon;
    /** 缩略图 */
    private final String url1;
    /** 缩略图 */
    private final String url2;
    /** 缩略图 */
    private final String url3;
    /** 缩略图 */
    private final String url4;
}
