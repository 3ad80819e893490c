package com.garridor.example;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Locale;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The library's MyBatis interceptor in the host: texts translated and stored in the service on
 * insert, fields translated on read.
 */
class I18nInterceptorTest extends HostTestBase {

    @Autowired
    private GoodsMapper goodsMapper;

    @Autowired
    private ExampleRun exampleRun;

    private final String suffix = UUID.randomUUID().toString().substring(0, 8);

    private Goods insert(String name, String code, String title) {
        Goods goods = new Goods();
        goods.setName(name);
        goods.setCode(code);
        goods.setTitle(title);
        goodsMapper.insert(goods);
        return goods;
    }

    private String message(String key, String language) {
        return serviceDb.queryForList("select message from i18n_properties where `key` = ? and target_language = ?", String.class, key, language)
                .stream().findFirst().orElse(null);
    }

    @Test
    void insertStoresTranslationsAndReadTranslatesFields() {
        Goods goods = insert("Pear " + suffix, "P-" + suffix, "Juicy " + suffix);

        Goods french = exampleRun.read(goods.getId(), Locale.FRENCH);

        assertThat(french.getName()).isEqualTo("[fr] Pear " + suffix);
        assertThat(french.getTitle()).isEqualTo("[fr] Juicy " + suffix);
        assertThat(french.getCode()).isEqualTo("P-" + suffix);
    }

    @Test
    void keysTakePrefixAndFromField() {
        insert("Plum " + suffix, "M-" + suffix, "Dark " + suffix);

        // prefix + the field's own value, text the value
        assertThat(message("goods.name.Plum " + suffix, "ja")).isEqualTo("[ja] Plum " + suffix);
        // the from-field's prefix + this field's value, text the from-field's value
        assertThat(message("goods.title.M-" + suffix, "fr")).isEqualTo("[fr] Dark " + suffix);
        assertThat(message("goods.title.Dark " + suffix, "fr")).isNull();
    }

    @Test
    void emptyFieldIsLeftAlone() {
        Goods goods = insert(null, "E-" + suffix, "Plain " + suffix);

        Goods french = exampleRun.read(goods.getId(), Locale.FRENCH);

        assertThat(french.getName()).isNull();
        assertThat(french.getTitle()).isEqualTo("[fr] Plain " + suffix);
        assertThat(message("goods.name.", "fr")).isNull();

        // no value to key the from-field's text: the entity's other fields are still translated
        Goods noCode = insert("Fig " + suffix, null, "Sweet " + suffix);
        assertThat(exampleRun.read(noCode.getId(), Locale.FRENCH).getName()).isEqualTo("[fr] Fig " + suffix);
    }
}
