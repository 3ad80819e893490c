/*
 * Builds queries on message_queue_record: equality filters on most columns, an upper bound on the
 * echo timeout and a range on the creation time. Each call adds one condition to the current
 * criteria and returns that criteria for chaining.
 */
package com.garridor.infra.infrastructure.service.mybatis.bean;

import java.util.Date;

public class MessageQueueRecordExample extends BaseExample<MessageQueueRecordExample.Criteria> {

    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    public static class Criteria extends BaseExample.BaseCriteria<Criteria> {

        /**
         * The first argument is the SQL left side. The last names the property in the null-value
         * error.
         */
        public Criteria andIdEqualTo(Long value) {
            return add("id =", value, "id");
        }

        public Criteria andTraceIdEqualTo(String value) {
            return add("trace_id =", value, "traceId");
        }

        public Criteria andTopicEqualTo(String value) {
            return add("topic =", value, "topic");
        }

        public Criteria andTagsEqualTo(String value) {
            return add("tags =", value, "tags");
        }

        public Criteria andMessageIdEqualTo(String value) {
            return add("message_id =", value, "messageId");
        }

        public Criteria andKindEqualTo(String value) {
            return add("kind =", value, "kind");
        }

        public Criteria andApplicationNameEqualTo(String value) {
            return add("application_name =", value, "applicationName");
        }

        public Criteria andStatusEqualTo(String value) {
            return add("status =", value, "status");
        }

        public Criteria andCheckStatusEqualTo(String value) {
            return add("check_status =", value, "checkStatus");
        }

        public Criteria andDelStatusEqualTo(Integer value) {
            return add("del_status =", value, "delStatus");
        }

        /**
         * The bound is strict, so a record whose echo timeout equals the given time is left out.
         */
        public Criteria andEchoTimeoutLessThan(Date value) {
            return add("echo_timeout <", value, "echoTimeout");
        }

        /**
         * Both ends are needed. A null start throws, and a null end makes the condition look like
         * a single-value one, because betweenValue depends on the second value.
         */
        public Criteria andGmtCreateBetween(Date value1, Date value2) {
            return addBetween("gmt_create between", value1, value2, "gmtCreate");
        }
    }
}
