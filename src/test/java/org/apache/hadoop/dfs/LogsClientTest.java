/*
 * Checks that LogsClient.pushDFSClientLogMessage publishes exactly one record to the dfsclient
 * java.util.logging logger. A handler added only around the call captures it. The record's message
 * must be a single-line JSON object that keeps the error code, the path and the multi-line
 * exception text.
 */
package org.apache.hadoop.dfs;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LogsClientTest {

    @Test
    void clientErrorRecordBecomesOneLineInItsStreamLog() {
        List<LogRecord> records = new ArrayList<>();
        Handler handler = new Handler() {
            @Override public void publish(LogRecord r) { records.add(r); }
            @Override public void flush() {}
            @Override public void close() {}
        };
        Logger log = Logger.getLogger("dfsclient");
        // The handler is removed in finally so it never stays on the shared logger after this
        // test.
        log.addHandler(handler);
        try {
            LogsClient.init();
            LogsClient.pushDFSClientLogMessage("write", "/u1/f", 114, "127.0.0.1", "trace\n\tat x", "SOCKET_TIMEOUT");
        } finally {
            log.removeHandler(handler);
        }
        assertEquals(1, records.size());
        String line = records.get(0).getMessage();
        assertFalse(line.contains("\n"));
        JSONObject record = new JSONObject(line);
        assertEquals(114, record.getInt("errorCode"));
        assertEquals("/u1/f", record.getString("file_path"));
        assertEquals("trace\n\tat x", record.getString("exception"));
    }
}
