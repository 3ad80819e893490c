package com.garridor.example;

import com.garridor.infra.i18n.I18nField;

import lombok.Data;

/**
 * The host's entity: name is translated under "goods.name." + name; the title's text is translated
 * under "goods.title." + code, and read back into title.
 */
@Data
public class Goods {

    private Long id;

    @I18nField(serialize = true, prefix = "goods.name.")
    private String name;

    @I18nField(serialize = true, serializeFromField = "title", deserializeWithField = "title")
    private String code;

    @I18nField(prefix = "goods.title.", deserialize = false)
    private String title;
}
