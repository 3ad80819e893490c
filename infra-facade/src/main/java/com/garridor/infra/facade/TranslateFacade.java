/*
 * Returns a TranslateResponse directly, not wrapped in a Result, given text and a target language.
 */
package com.garridor.infra.facade;

import com.garridor.infra.facade.response.TranslateResponse;

public interface TranslateFacade {
    TranslateResponse translate(String text, String targetLanguage);
}
