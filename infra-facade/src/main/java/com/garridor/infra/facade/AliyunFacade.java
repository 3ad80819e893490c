/*
 * Declares one method that takes content plus source and target language strings and returns a
 * String Result.
 */
package com.garridor.infra.facade;

import com.garridor.common.util.result.Result;

public interface AliyunFacade {
    Result<String> translateFormText(String content,String sourceLanguage,String targetLanguage);
}
