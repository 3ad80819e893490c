package com.garridor.infra.domain.repository;

import com.garridor.infra.domain.entity.I18nProperties;

import java.util.Collection;
import java.util.List;

public interface II18nPropertiesRepository {

    void save(List<I18nProperties > i18nPropertiesList);

    /**
     * Returns the properties stored under the given keys for one target language.
     */
    List<I18nProperties> getByKey(String targetLanguage, Collection<String> keys);

    List<I18nProperties> getByKeyMd5(String targetLanguage, List<String> keyMd5s);

}
