/*
 * Stores image risk records and looks them up by channel and image MD5.
 */
package com.garridor.infra.domain.repository;

import com.garridor.infra.domain.entity.model.ImageRiskRecordModel;

/**
 * @Description IImageRiskRecord
 */
public interface IImageRiskRecordRepository {


    /**
     * 保存素材风险记录
     * @param imageRiskRecordModel 素材风险记录实体
     */
    int save(ImageRiskRecordModel imageRiskRecordModel);


    /**
     * The pair of channel and MD5 is the lookup key, so a repeat check of the same image can find
     * the earlier record.
     */
    ImageRiskRecordModel queryByChannelAndMd5(String channel, String md5);

}
