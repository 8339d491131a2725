/*
 * Holds data-node timings per monitored call, in a map shared by the whole process. Writes are
 * dropped while monitoring is off, and reads default to 0.
 */
package com.adventnet.dfs.util;

import com.zoho.instrument.dfs.DFSCall;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.hadoop.dfs.ServerInstrumentation;

/**
 * Per-call timings of the client's data-node work, kept beside the monitoring DFSCall of each
 * call. Monitoring in a process is the monitoring client that ServerInstrumentation starts; while
 * it is off, or for a null call, nothing is kept and every time reads 0.
 */
public class Instrumentation {

    /**
     * Weak keys let an entry vanish once its DFSCall is garbage-collected. The synchronized
     * wrapper serialises access from concurrent client threads.
     */
    private static final Map<DFSCall, Long> dnTimes = Collections.synchronizedMap(new WeakHashMap<DFSCall, Long>());

    public static boolean isInstrumentationEnabled() {
        return ServerInstrumentation.isInitialized();
    }

    public static void setDNTime(DFSCall call, long time) {
        if (call != null && isInstrumentationEnabled()) {
            dnTimes.put(call, time);
        }
    }

    public static long getDNTime(DFSCall call) {
        // Reads work even while monitoring is off, so an earlier value can still be returned. A
        // call with no entry reads 0.
        Long time = (call == null) ? null : dnTimes.get(call);
        return (time == null) ? 0 : time;
    }

    /**
     * Nothing in the client records name-node time for a call, so it reads 0.
     */
    public static long getNNTime(DFSCall call) {
        return 0;
    }
}
