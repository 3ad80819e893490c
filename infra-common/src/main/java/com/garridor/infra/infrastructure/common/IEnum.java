/*
 * Contract for enums that expose an int code and a text description, as EnableEnum does.
 */
package com.garridor.infra.infrastructure.common;

public interface IEnum {
    int getCode();

    String getDesc();

}
