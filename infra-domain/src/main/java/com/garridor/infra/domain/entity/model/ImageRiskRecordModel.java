/*
 * Domain form of an image risk record. Its fields are the same as those of the ImageRiskRecord
 * table bean.
 */
package com.garridor.infra.domain.entity.model;

import java.util.Date;

import lombok.Data;

/**
 * 图片风控记录
 */
@Data
public class ImageRiskRecordModel {

    private Long id;

    private String channel;

    private String imageId;

    private String imageUrl;

    private String suggestion;

    private String label;

    private Integer delStatus;

    private Date gmtCreate;

    private Date gmtModify;
}
