/*
 * Stand-in for the maker's common library, which cannot be had here: only the members this project calls.
 */
package com.garridor.trace;

import org.slf4j.MDC;

/**
 * The current thread's trace id, as a tracing agent puts it into the logging context under "traceId".
 */
public class TraceUtil {

    public static String getTraceId() {
        return MDC.get("traceId");
    }
}
