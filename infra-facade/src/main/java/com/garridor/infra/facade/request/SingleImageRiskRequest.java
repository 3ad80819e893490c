/*
 * Requests a risk check of one image, given its channel, URL and content MD5.
 */
package com.garridor.infra.facade.request;

import lombok.Data;

import java.io.Serializable;

/**
 * 单张图片风险检测请求, md5 为图片内容的 md5
 */
@Data
public class SingleImageRiskRequest implements Serializable {

    private String channel;

    private String imageUrl;

    private String md5;
}
