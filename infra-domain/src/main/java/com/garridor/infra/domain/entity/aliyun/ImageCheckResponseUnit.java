/*
 * Carries the result of checking one image: the data id and URL checked, the scene, the suggestion
 * and the label.
 */
package com.garridor.infra.domain.entity.aliyun;

import lombok.Data;

import java.io.Serializable;

/**
 * @Description 图片检测结果
 */
@Data
public class ImageCheckResponseUnit implements Serializable {

    private String dataId;

    private String imageUrl;

    private String scene;

    private String suggestion;

    private String label;
}
