package com.garridor.infra.domain.entity;

/**
 * @Description 检查结果content标签枚举接口类
 */
public interface ISceneLabelEnum {

    /**
     * 响应标签码
     */
    String getCode();

    /**
     * 标签说明
     */
    String getComment();
}
