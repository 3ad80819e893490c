/*
 * Contract for one check: a SingleImageRiskRequest goes in, and a Result wrapping
 * SingleImageRiskResp comes out.
 */
package com.garridor.infra.facade;

import com.garridor.common.util.result.Result;
import com.garridor.infra.facade.request.SingleImageRiskRequest;
import com.garridor.infra.facade.response.SingleImageRiskResp;

public interface ImageRiskFacade {
    Result<SingleImageRiskResp> singleCheck(SingleImageRiskRequest request);
}
