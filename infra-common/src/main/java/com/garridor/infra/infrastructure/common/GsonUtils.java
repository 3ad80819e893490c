/*
 * Shares one Gson instance, so every caller serializes with default settings.
 */
package com.garridor.infra.infrastructure.common;

import com.google.gson.Gson;

/**
 * 全局 Gson
 */
public class GsonUtils {

    public static final Gson gson = new Gson();
}
