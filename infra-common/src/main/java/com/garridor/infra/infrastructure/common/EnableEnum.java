/*
 * A two-state enable flag carrying a numeric code and a description, convertible to and from
 * boolean.
 */
package com.garridor.infra.infrastructure.common;

public enum EnableEnum implements IEnum {
    ENABLE(1, "启用"),
    DISABLE(-1, "禁用");

    private final int code;
    private final String desc;

    /**
     * true maps to ENABLE (code 1) and false to DISABLE (code -1); bool() reverses the mapping.
     */
    public static EnableEnum from(boolean val) {
        return val ? ENABLE : DISABLE;
    }

    public boolean bool() {
        return this == ENABLE;
    }

    EnableEnum(final int code, final String desc) {
        this.code = code;
        this.desc = desc;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getDesc() {
        return desc;
    }

}
