/*
 * Wraps an output stream and records each written byte in a StreamLoggerBuffer hex dump, capped at
 * 512 bytes by default.
 */
package com.telnonex.support;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LoggingOutputStream extends FilterOutputStream
{
    private StreamLoggerBuffer buffer = new StreamLoggerBuffer();

    public LoggingOutputStream(OutputStream out, int limit) {
        super(out);
        buffer.setLimit(limit);
    }

    public LoggingOutputStream(OutputStream out) {
        this(out, 512);
    }

    @Override
    public void write(int b) throws IOException {
        // Only the single-byte write is overridden; FilterOutputStream's array writes call this
        // method per byte, so they are recorded too.
        super.write(b);
        buffer.append((byte) b);
    }

    public String getLog(String header) {
        return buffer.getLog(header);
    }

    public String getLog() {
        return buffer.getLog("out[%d]:");
    }

    public void resetLog() {
        buffer.resetLog();
    }
}
