/*
 * Builds queries on image_risk_record that filter by channel, image id and deletion status.
 * Conditions added to one criteria are joined by and.
 */
package com.garridor.infra.infrastructure.service.mybatis.bean;

public class ImageRiskRecordExample extends BaseExample<ImageRiskRecordExample.Criteria> {

    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    public static class Criteria extends BaseExample.BaseCriteria<Criteria> {

        /**
         * Each method stores a raw SQL fragment, so the column text must match the table.
         */
        public Criteria andChannelEqualTo(String value) {
            return add("channel =", value, "channel");
        }

        public Criteria andImageIdEqualTo(String value) {
            return add("image_id =", value, "imageId");
        }

        public Criteria andDelStatusEqualTo(Integer value) {
            return add("del_status =", value, "delStatus");
        }
    }
}
