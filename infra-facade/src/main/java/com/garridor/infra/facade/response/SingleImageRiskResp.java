/*
 * Returns the suggestion and label of an image risk check, plus a description.
 */
package com.garridor.infra.facade.response;

import lombok.Data;

import java.io.Serializable;

/**
 * 单张图片风险检测结果
 */
@Data
public class SingleImageRiskResp implements Serializable {

    private String suggestion;

    private String label;

    private String desc;
}
