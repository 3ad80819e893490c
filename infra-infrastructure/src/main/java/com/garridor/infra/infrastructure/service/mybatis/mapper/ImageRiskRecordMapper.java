/*
 * MyBatis mapper for image risk records, offering count, insert, select, update and delete
 * operations. Each works either by primary key or by an ImageRiskRecordExample criteria object.
 * Logical deletes have their own methods beside the physical deleteByExample and
 * deleteByPrimaryKey.
 */
package com.garridor.infra.infrastructure.service.mybatis.mapper;

import com.garridor.infra.infrastructure.service.mybatis.bean.ImageRiskRecord;
import com.garridor.infra.infrastructure.service.mybatis.bean.ImageRiskRecordExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ImageRiskRecordMapper {

    /**
     * Returns long rather than int, so counts over the int range stay exact.
     */
    long countByExample(ImageRiskRecordExample example);

    int deleteByExample(ImageRiskRecordExample example);

    int deleteByPrimaryKey(Long id);

    int insert(ImageRiskRecord record);

    int insertSelective(ImageRiskRecord record);

    List<ImageRiskRecord> selectByExampleSelective(@Param("example") ImageRiskRecordExample example, @Param("selective") ImageRiskRecord.Column ... selective);

    List<ImageRiskRecord> selectByExample(ImageRiskRecordExample example);

    ImageRiskRecord selectByPrimaryKeySelective(@Param("id") Long id, @Param("selective") ImageRiskRecord.Column ... selective);

    ImageRiskRecord selectByPrimaryKey(Long id);

    /**
     * Binds the boolean as andLogicalDeleted next to the id, so the statement can take the
     * logical-delete state into account.
     */
    ImageRiskRecord selectByPrimaryKeyWithLogicalDelete(@Param("id") Long id, @Param("andLogicalDeleted") boolean andLogicalDeleted);

    int updateByExampleSelective(@Param("record") ImageRiskRecord record, @Param("example") ImageRiskRecordExample example);

    int updateByExample(@Param("record") ImageRiskRecord record, @Param("example") ImageRiskRecordExample example);

    int updateByPrimaryKeySelective(ImageRiskRecord record);

    int updateByPrimaryKey(ImageRiskRecord record);

    /**
     * Writes the whole list in one call, exposed to the SQL as list. The int result is the row
     * count MyBatis reports.
     */
    int batchInsert(@Param("list") List<ImageRiskRecord> list);

    /**
     * Same as batchInsert, but the trailing Column varargs pick which columns each row supplies.
     */
    int batchInsertSelective(@Param("list") List<ImageRiskRecord> list, @Param("selective") ImageRiskRecord.Column ... selective);

    int logicalDeleteByExample(@Param("example") ImageRiskRecordExample example);

    int logicalDeleteByPrimaryKey(Long id);
}
