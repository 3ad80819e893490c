/*
 * MyBatis mapper for message queue records, covering counts, inserts, selects, updates and deletes
 * keyed by id or by a MessageQueueRecordExample criteria object. Physical deletes and logical
 * deletes are separate method pairs.
 */
package com.garridor.infra.infrastructure.service.mybatis.mapper;

import com.garridor.infra.infrastructure.service.mybatis.bean.MessageQueueRecord;
import com.garridor.infra.infrastructure.service.mybatis.bean.MessageQueueRecordExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface MessageQueueRecordMapper {

    /**
     * Counts rows matching the example's criteria; the long return avoids int overflow on large
     * tables.
     */
    long countByExample(MessageQueueRecordExample example);

    int deleteByExample(MessageQueueRecordExample example);

    int deleteByPrimaryKey(Long id);

    int insert(MessageQueueRecord record);

    int insertSelective(MessageQueueRecord record);

    /**
     * Column varargs arrive under the name selective beside the example, so one call can fetch
     * only chosen columns of the matching rows.
     */
    List<MessageQueueRecord> selectByExampleSelective(@Param("example") MessageQueueRecordExample example, @Param("selective") MessageQueueRecord.Column ... selective);

    List<MessageQueueRecord> selectByExample(MessageQueueRecordExample example);

    MessageQueueRecord selectByPrimaryKeySelective(@Param("id") Long id, @Param("selective") MessageQueueRecord.Column ... selective);

    MessageQueueRecord selectByPrimaryKey(Long id);

    /**
     * The boolean flag is bound as andLogicalDeleted alongside id for the statement to use.
     */
    MessageQueueRecord selectByPrimaryKeyWithLogicalDelete(@Param("id") Long id, @Param("andLogicalDeleted") boolean andLogicalDeleted);

    int updateByExampleSelective(@Param("record") MessageQueueRecord record, @Param("example") MessageQueueRecordExample example);

    int updateByExample(@Param("record") MessageQueueRecord record, @Param("example") MessageQueueRecordExample example);

    int updateByPrimaryKeySelective(MessageQueueRecord record);

    int updateByPrimaryKey(MessageQueueRecord record);

    /**
     * Bulk insert of all records in one call, with the list available to the SQL as list.
     */
    int batchInsert(@Param("list") List<MessageQueueRecord> list);

    int batchInsertSelective(@Param("list") List<MessageQueueRecord> list, @Param("selective") MessageQueueRecord.Column ... selective);

    /**
     * Marks rows matching the example as logically deleted instead of removing them, as
     * deleteByExample does.
     */
    int logicalDeleteByExample(@Param("example") MessageQueueRecordExample example);

    int logicalDeleteByPrimaryKey(Long id);
}
