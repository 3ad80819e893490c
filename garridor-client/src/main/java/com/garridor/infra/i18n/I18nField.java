/*
 * Runtime field marker: serialize and serializeFromField drive sending text on updates,
 * deserialize and deserializeWithField drive replacement on queries, and prefix starts each key.
 */
package com.garridor.infra.i18n;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface I18nField {
    boolean serialize() default false;
    String serializeFromField() default "";

    boolean deserialize() default true;
    String deserializeWithField() default "";
    String prefix() default "";
}
