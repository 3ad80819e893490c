/*
 * Lists record deletion states with integer codes. Only NORMAL, code 0, exists.
 */
package com.garridor.infra.domain.entity;

/**
 * @Description 记录删除状态枚举类
 */
public enum DelEnum {

    //正常
    NORMAL(0);

    private final int code;

    DelEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
