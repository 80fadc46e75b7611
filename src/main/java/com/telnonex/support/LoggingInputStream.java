/*
 * Wraps an input stream and records each byte read through it in a StreamLoggerBuffer hex dump,
 * capped at 512 bytes by default, which getLog returns under an "in[count]:" header.
 */
package com.telnonex.support;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LoggingInputStream extends FilterInputStream
{
    private StreamLoggerBuffer buffer = new StreamLoggerBuffer();

    public LoggingInputStream(InputStream in, int limit) {
        super(in);
        buffer.setLimit(limit);
    }

    public LoggingInputStream(InputStream in) {
        this(in, 512);
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0) {
            buffer.append((byte)b);
        }
        return b;
    }

    @Override
    public int read(byte[] bytes, int byteOffset, int byteCount)
            throws IOException {
        // At end of stream n is -1, so the append loop runs zero times and nothing is recorded.
        int n = super.read(bytes, byteOffset, byteCount);
        buffer.append(bytes, byteOffset, n);
        return n;
    }

    public String getLog(String header) {
        return buffer.getLog(header);
    }

    public String getLog() {
        return buffer.getLog("in[%d]:");
    }

    public void resetLog() {
        buffer.resetLog();
    }

}
