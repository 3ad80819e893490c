/*
 * Answers single-image risk checks over Dubbo and keeps each verdict in a repository keyed by
 * channel and image MD5. singleCheck first looks up a stored record and calls the content safety
 * service through check only on a miss. It saves the new record, then builds the response from
 * whichever record it holds. The record's label is also turned into a POHLabelEnum description for
 * the caller.
 */
package com.garridor.infra.application.service.facade;

import com.garridor.common.util.result.Result;
import com.garridor.common.util.result.ResultUtil;
import com.garridor.infra.domain.entity.POHLabelEnum;
import com.garridor.infra.domain.entity.aliyun.ImageCheckResponseUnit;
import com.garridor.infra.domain.entity.aliyun.ImageCheckUnit;
import com.garridor.infra.domain.entity.aliyun.ImageContentCheckRequest;
import com.garridor.infra.domain.entity.model.ImageRiskRecordModel;
import com.garridor.infra.domain.repository.IImageRiskRecordRepository;
import com.garridor.infra.domain.service.AliYunContentSafetyService;
import com.garridor.infra.facade.ImageRiskFacade;
import com.garridor.infra.facade.request.SingleImageRiskRequest;
import com.garridor.infra.facade.response.SingleImageRiskResp;

import java.util.Arrays;
import java.util.Collections;
import java.util.Optional;

import javax.annotation.Resource;

import org.apache.dubbo.config.annotation.Service;

/**
 * 图片风险检测, 同一渠道同一图片内容只检测一次
 */
@Service
public class ImageRiskFacadeImpl implements ImageRiskFacade {

    @Resource
    private AliYunContentSafetyService aliYunContentSafetyService;

    @Resource
    private IImageRiskRecordRepository imageRiskRecordRepository;

    @Override
    public Result<SingleImageRiskResp> singleCheck(SingleImageRiskRequest request) {
        // Only the channel and MD5 identify the image here. A later call with the same pair but a
        // different URL gets the stored verdict.
        ImageRiskRecordModel record = imageRiskRecordRepository.queryByChannelAndMd5(request.getChannel(), request.getMd5());
        if (record == null) {
            record = check(request);
            // The save runs only after check returns, so an exception from the content check
            // leaves no record and the next call checks again.
            imageRiskRecordRepository.save(record);
        }
        SingleImageRiskResp resp = new SingleImageRiskResp();
        resp.setSuggestion(record.getSuggestion());
        resp.setLabel(record.getLabel());
        // Optional.ofNullable guards the enum lookup, so a label the enum does not map gives a
        // null desc rather than an exception.
        resp.setDesc(Optional.ofNullable(POHLabelEnum.getByCode(record.getLabel())).map(POHLabelEnum::getDesc).orElse(null));
        return ResultUtil.success(resp);
    }

    private ImageRiskRecordModel check(SingleImageRiskRequest request) {
        ImageCheckUnit unit = new ImageCheckUnit();
        unit.setDataId(request.getMd5());
        unit.setUrl(request.getImageUrl());
        ImageContentCheckRequest checkRequest = new ImageContentCheckRequest();
        // Only the porn and terrorism scenes are requested. The MD5 serves as the unit's data id.
        checkRequest.setScenes(Arrays.asList("porn", "terrorism"));
        checkRequest.setTaskUnitList(Collections.singletonList(unit));
        // The first response unit whose suggestion is exactly noPass decides the verdict. Any
        // other suggestion counts as a pass.
        Optional<ImageCheckResponseUnit> noPass = aliYunContentSafetyService.syncImageCheck(checkRequest).getImageCheckResponseUnits().stream()
                .filter(responseUnit -> "noPass".equals(responseUnit.getSuggestion()))
                .findFirst();

        ImageRiskRecordModel record = new ImageRiskRecordModel();
        record.setChannel(request.getChannel());
        record.setImageId(request.getMd5());
        record.setImageUrl(request.getImageUrl());
        // The stored suggestion is reduced to pass or noPass, and a label is kept only for noPass.
        // For example, a unit {noPass, gambling} yields suggestion noPass with label gambling,
        // while no such unit yields pass with a null label.
        record.setSuggestion(noPass.isPresent() ? "noPass" : "pass");
        record.setLabel(noPass.map(ImageCheckResponseUnit::getLabel).orElse(null));
        return record;
    }
}
