/*
 * Converts IEnum constants to and from integer columns for MyBatis. Writes store getCode. Reads
 * map the stored code back by scanning the constants of the enum class given at construction, and
 * SQL NULL reads as null.
 */
package com.garridor.infra.infrastructure.service.mybatis.typehandler;

import com.garridor.infra.infrastructure.common.IEnum;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Stores an IEnum by its code.
 */
public class EnumTypeHandler<E extends Enum<E> & IEnum> extends BaseTypeHandler<E> {

    private final Class<E> type;

    public EnumTypeHandler(Class<E> type) {
        this.type = type;
    }

    @Override
    public void setNonNullParameter(PreparedStatement ps, int i, E parameter, JdbcType jdbcType) throws SQLException {
        // BaseTypeHandler handles null parameters itself, so parameter is never null here.
        ps.setInt(i, parameter.getCode());
    }

    @Override
    public E getNullableResult(ResultSet rs, String columnName) throws SQLException {
        // getInt returns 0 for SQL NULL, so wasNull must be checked to tell NULL apart from code
        // 0.
        int code = rs.getInt(columnName);
        return rs.wasNull() ? null : of(code);
    }

    @Override
    public E getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        int code = rs.getInt(columnIndex);
        return rs.wasNull() ? null : of(code);
    }

    @Override
    public E getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
        int code = cs.getInt(columnIndex);
        return cs.wasNull() ? null : of(code);
    }

    private E of(int code) {
        // Linear scan. If two constants share a code, the first one declared wins.
        for (E e : type.getEnumConstants()) {
            if (e.getCode() == code) {
                return e;
            }
        }
        // An unknown code makes the read fail instead of returning null.
        throw new IllegalArgumentException("No " + type.getSimpleName() + " with code " + code);
    }
}
