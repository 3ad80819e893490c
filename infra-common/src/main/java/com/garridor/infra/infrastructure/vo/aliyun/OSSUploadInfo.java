/*
 * An immutable, builder-created record of an uploaded object's name, CDN URL, MD5, size and MIME
 * type.
 */
package com.garridor.infra.infrastructure.vo.aliyun;

import lombok.Builder;
import lombok.Data;

/**
 * @description 阿里云OSS上传信息
 */
@Data
@Builder
public class OSSUploadInfo {
    private final String objectName;
    private final String cdnUrl;
    private final String md5;
    private final long size;
    private final String mimeType;
}
