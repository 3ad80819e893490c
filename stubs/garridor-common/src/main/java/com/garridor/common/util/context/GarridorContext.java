/*
 * Stand-in for the maker's common library, which cannot be had here: only the members this project calls.
 */
package com.garridor.common.util.context;

import java.util.Locale;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * The current caller's locale, as Spring holds it for the current thread.
 */
public class GarridorContext {

    public static Locale getLocale() {
        return LocaleContextHolder.getLocale();
    }
}
