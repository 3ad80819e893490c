/*
 * Holds the input for one image content check: the scenes to scan, the images to scan and a
 * business type.
 */
package com.garridor.infra.domain.entity.aliyun;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * @Description ImageContentCheckRequest
 */
@Data
public class ImageContentCheckRequest implements Serializable {

    /**
     * 检测场景
     */
    private List<String> scenes;

    /**
     * The service sends this list as the "tasks" array of the request body.
     */
    List<ImageCheckUnit> taskUnitList;

    String bizType;
}
