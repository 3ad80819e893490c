/*
 * Builds the parts of a MyBatis query. createCriteria adds a criteria to the or list, and each
 * criteria gathers conditions that are joined by and. page sets the offset and the row count.
 * Subclasses supply newCriteria, so their typed condition methods can chain through the self type
 * C.
 */
package com.garridor.infra.infrastructure.service.mybatis.bean;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.Getter;

/**
 * Example of a MyBatis query: its criteria are joined by "or", the conditions of one criteria by
 * "and"; an optional order by clause and a page's limit.
 */
@Data
public abstract class BaseExample<C extends BaseExample.BaseCriteria<C>> {

    private String orderByClause;

    private final List<C> oredCriteria = new ArrayList<>();

    private Integer offset;

    private Integer rows;

    protected abstract C newCriteria();

    /**
     * Each call opens a new or-group. Conditions added to an earlier criteria stay in that group.
     */
    public C createCriteria() {
        C criteria = newCriteria();
        oredCriteria.add(criteria);
        return criteria;
    }

    /**
     * Pages count from 1.
     */
    public void page(Integer page, Integer pageSize) {
        // Page 3 with pageSize 20 gives offset 40 and 20 rows. A null page or pageSize throws on
        // unboxing.
        this.offset = (page - 1) * pageSize;
        this.rows = pageSize;
    }

    @Getter
    public static class BaseCriteria<C extends BaseCriteria<C>> {

        private final List<Criterion> criteria = new ArrayList<>();

        public boolean isValid() {
            return !criteria.isEmpty();
        }

        /**
         * A single-value condition is stored with a null second value, so its betweenValue is
         * false.
         */
        protected C add(String condition, Object value, String property) {
            return addBetween(condition, value, null, property);
        }

        @SuppressWarnings("unchecked")
        protected C addBetween(String condition, Object value, Object secondValue, String property) {
            // A null value throws with the property name, so callers must skip an absent filter
            // rather than pass null.
            if (value == null) {
                throw new IllegalArgumentException("Value for " + property + " cannot be null");
            }
            criteria.add(new Criterion(condition, value, secondValue));
            // The cast holds only when a subclass binds C to itself, as both criteria classes here
            // do.
            return (C) this;
        }
    }

    @Getter
    public static class Criterion {

        private final String condition;

        private final Object value;

        private final Object secondValue;

        private final boolean betweenValue;

        Criterion(String condition, Object value, Object secondValue) {
            this.condition = condition;
            this.value = value;
            this.secondValue = secondValue;
            // A between condition is recognized only by a non-null second value.
            this.betweenValue = secondValue != null;
        }
    }
}
