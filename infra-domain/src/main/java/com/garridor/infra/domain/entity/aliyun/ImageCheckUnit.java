/*
 * Holds one image to check, given by a data id and its URL.
 */
package com.garridor.infra.domain.entity.aliyun;

import lombok.Data;

import java.io.Serializable;

/**
 * @Description 图片检测任务, "tasks" 数组的一项
 */
@Data
public class ImageCheckUnit implements Serializable {

    private String dataId;

    private String url;
}
