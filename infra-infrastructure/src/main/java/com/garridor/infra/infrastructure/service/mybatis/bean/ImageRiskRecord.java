/*
 * Maps a row of image_risk_record with Lombok accessors. Column lists the table's column names.
 */
package com.garridor.infra.infrastructure.service.mybatis.bean;

import java.util.Date;

import lombok.Data;

/**
 * Table image_risk_record.
 */
@Data
public class ImageRiskRecord {

    private Long id;

    private String channel;

    private String imageId;

    private String imageUrl;

    private String suggestion;

    private String label;

    private Integer delStatus;

    private Date gmtCreate;

    private Date gmtModify;

    /**
     * The constants are the snake_case column names, in the same order as the fields.
     */
    public enum Column {
        id, channel, image_id, image_url, suggestion, label, del_status, gmt_create, gmt_modify
    }
}
