/*
 * Persists image risk-check records through MyBatis and looks them up by channel and image MD5.
 */
package com.garridor.infra.infrastructure.repository;

import com.garridor.infra.domain.entity.DelEnum;
import com.garridor.infra.domain.entity.model.ImageRiskRecordModel;
import com.garridor.infra.domain.repository.IImageRiskRecordRepository;
import com.garridor.infra.infrastructure.service.mybatis.bean.ImageRiskRecord;
import com.garridor.infra.infrastructure.service.mybatis.bean.ImageRiskRecordExample;
import com.garridor.infra.infrastructure.service.mybatis.mapper.ImageRiskRecordMapper;

import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

/**
 * 图片风控记录mysql存储
 */
@Service
public class ImageRiskRecordRepository implements IImageRiskRecordRepository {

    private static final Logger log = LoggerFactory.getLogger(ImageRiskRecordRepository.class);

    @Resource
    protected ImageRiskRecordMapper imageRiskRecordMapper;

    @Override
    public int save(ImageRiskRecordModel imageRiskRecord) {
        ImageRiskRecord record = new ImageRiskRecord();
        // Copies same-named properties from the domain model onto the MyBatis bean. The method
        // returns the mapper's insertSelective result.
        BeanUtils.copyProperties(imageRiskRecord, record);
        return imageRiskRecordMapper.insertSelective(record);
    }

    @Override
    public ImageRiskRecordModel queryByChannelAndMd5(String channel, String md5) {
        ImageRiskRecordExample example = new ImageRiskRecordExample();
        // The md5 argument is compared against the imageId column, and only rows with NORMAL
        // deletion status match.
        example.createCriteria()
            .andChannelEqualTo(channel)
            .andImageIdEqualTo(md5)
            .andDelStatusEqualTo(DelEnum.NORMAL.getCode());
        List<ImageRiskRecord> result = imageRiskRecordMapper.selectByExample(example);
        // When several rows match, only the first is copied into the model. When none match, the
        // method returns null.
        if (CollectionUtils.isNotEmpty(result)){
            ImageRiskRecordModel model = new ImageRiskRecordModel();
            BeanUtils.copyProperties(result.get(0),model);
            return model;
        }
        return null;
    }
}
