/*
 * Contract whose three operations each return a Result; two take target languages and yield a
 * Boolean.
 */
package com.garridor.infra.facade;

import com.garridor.common.util.result.Result;
import com.garridor.infra.facade.request.TranslateAndSaveRequest;
import com.garridor.infra.facade.response.GetMessageResp;

import java.util.List;

public interface I18nFacade {
    Result<Boolean> translateAndSave(List<String> rows, List<String> targetLanguages);

    /**
     * Unlike translateAndSave, target languages come first here, followed by request objects.
     */
    Result<Boolean> translateAndSaveV2(List<String> targetLanguages, List<TranslateAndSaveRequest> requests);

    Result<List<GetMessageResp>> getByKeys(String language, List<String> keys);
}
