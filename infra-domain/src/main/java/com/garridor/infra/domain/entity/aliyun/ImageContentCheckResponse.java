/*
 * Holds the result of a content check, with one unit for each image task that was checked.
 */
package com.garridor.infra.domain.entity.aliyun;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * @Description ImageContentCheckResponse
 */
@Data
public class ImageContentCheckResponse implements Serializable {

    List<ImageCheckResponseUnit> imageCheckResponseUnits;
}
