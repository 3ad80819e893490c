/*
 * Adapts EnableEnum to the generic EnumTypeHandler by passing its class token, which erasure would
 * otherwise hide.
 */
package com.garridor.infra.infrastructure.service.mybatis.typehandler.impl;

import com.garridor.infra.infrastructure.common.EnableEnum;
import com.garridor.infra.infrastructure.service.mybatis.typehandler.EnumTypeHandler;

public class EnableEnumTH extends EnumTypeHandler<EnableEnum> {
    public EnableEnumTH() {
        super(EnableEnum.class);
    }
}
