/*
 * Runs ImageRiskFacade and the content safety service against image URLs that lead to different
 * verdicts, and reads image_risk_record with jdbcTemplate. Each test uses channel shop and a
 * random MD5, so verdicts stored by other tests are not reused. The cases cover a pass, a noPass
 * label mapped to its description, reuse of a stored verdict, an image that passes, and a check
 * that fails.
 */
package com.garridor.infra;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garridor.common.util.exception.BizException;
import com.garridor.infra.domain.entity.aliyun.ImageCheckUnit;
import com.garridor.infra.domain.entity.aliyun.ImageContentCheckRequest;
import com.garridor.infra.domain.service.AliYunContentSafetyService;
import com.garridor.infra.facade.ImageRiskFacade;
import com.garridor.infra.facade.request.SingleImageRiskRequest;
import com.garridor.infra.facade.response.SingleImageRiskResp;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Image risk checks through the content-check stand-in, remembered per channel and content MD5.
 */
class ImageRiskTest extends ServiceTestBase {

    @Autowired
    private ImageRiskFacade imageRiskFacade;

    @Autowired
    private AliYunContentSafetyService aliYunContentSafetyService;

    /**
     * A UUID without hyphens has 32 hex characters, the same length as an MD5 hex string.
     */
    private final String md5 = UUID.randomUUID().toString().replace("-", "");

    private SingleImageRiskResp check(String imageUrl) {
        SingleImageRiskRequest request = new SingleImageRiskRequest();
        request.setChannel("shop");
        request.setImageUrl(imageUrl);
        request.setMd5(md5);
        return imageRiskFacade.singleCheck(request).getData();
    }

    private int records() {
        // Counts this test's rows under channel shop, to prove that exactly one row or none was
        // stored.
        return jdbcTemplate.queryForObject("select count(*) from image_risk_record where channel = 'shop' and image_id = ?", Integer.class, md5);
    }

    @Test
    void cleanImagePassesAndIsStored() {
        SingleImageRiskResp resp = check("http://127.0.0.1/images/flower.png");

        assertThat(resp.getSuggestion()).isEqualTo("pass");
        assertThat(resp.getLabel()).isNull();
        assertThat(jdbcTemplate.queryForObject("select suggestion from image_risk_record where image_id = ?", String.class, md5)).isEqualTo("pass");
    }

    @Test
    void blockedLabelMapsToItsEnum() {
        // This URL is expected to come back noPass with label gambling, and desc must be the
        // description that POHLabelEnum holds for that label.
        SingleImageRiskResp resp = check("http://127.0.0.1/images/gamble-table.png");

        assertThat(resp.getSuggestion()).isEqualTo("noPass");
        assertThat(resp.getLabel()).isEqualTo("gambling");
        assertThat(resp.getDesc()).isEqualTo("素材检测出 “涉及赌博” 相关内容，建议调整内容");
    }

    @Test
    void flaggedImageIsOneUnitOfTheCheck() {
        ImageCheckUnit unit = new ImageCheckUnit();
        unit.setDataId(md5);
        unit.setUrl("http://127.0.0.1/images/gamble-table.png");
        ImageContentCheckRequest request = new ImageContentCheckRequest();
        request.setScenes(Arrays.asList("porn", "terrorism"));
        request.setTaskUnitList(Collections.singletonList(unit));

        // One unit in gives exactly one response unit. Its noPass suggestion is what singleCheck
        // filters for.
        assertThat(aliYunContentSafetyService.syncImageCheck(request).getImageCheckResponseUnits())
                .singleElement().satisfies(responseUnit -> assertThat(responseUnit.getSuggestion()).isEqualTo("noPass"));
    }

    @Test
    void storedAnswerIsReusedWithoutNewCheck() {
        // The first call runs the check and stores its verdict. The extremism label asserted below
        // comes from this stored verdict.
        check("http://127.0.0.1/images/terrorism.png");

        // same channel and md5: the stored verdict answers, whatever the URL now says
        SingleImageRiskResp resp = check("http://127.0.0.1/images/flower.png");

        assertThat(resp.getLabel()).isEqualTo("extremism");
        // There is still exactly one row, because the second call found the record and saved
        // nothing.
        assertThat(records()).isEqualTo(1);
    }

    @Test
    void unmappedLabelPasses() {
        // This image is expected to pass, meaning none of its response units carries a noPass
        // suggestion.
        assertThat(check("http://127.0.0.1/images/ad-qr.png").getSuggestion()).isEqualTo("pass");
    }

    @Test
    void failingCheckIsAnErrorAndStoresNothing() {
        // An ftp URL makes the check throw BizException. It propagates out of singleCheck before
        // save runs, so the count stays zero.
        assertThatThrownBy(() -> check("ftp://127.0.0.1/images/flower.png")).isInstanceOf(BizException.class);
        assertThat(records()).isZero();
    }
}
