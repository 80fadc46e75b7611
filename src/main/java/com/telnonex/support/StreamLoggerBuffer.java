/*
 * Collects bytes into 16-byte rows, each rendered as hex in groups of four and then as printable
 * characters. Full rows are formatted into logBuffer at once, while a partial row is formatted
 * only when getLog is called. A negative limit records everything; otherwise bytes past the limit
 * are counted but not stored.
 */
package com.telnonex.support;

public class StreamLoggerBuffer
{
    private byte[] buffer = new byte[16];
    private int index = 0;
    private StringBuilder logBuffer = new StringBuilder();
    private int count = 0;
    private int limit = -1;

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void append(byte b) {
        count++;
        // count rises even past the limit, so the truncation note reports the true total.
        if (limit < 0 || count <= limit) {
            buffer[index] = b;
            index++;
            if (index >= buffer.length) {
                if (logBuffer.length() > 0) {
                    logBuffer.append('\n');
                }
                logBuffer.append(formatBuffer());
                index = 0;
            }
        }
    }

    public void append(byte[] bytes, int byteOffset, int count) {
        for (int i = 0; i < count; i++) {
            append(bytes[byteOffset + i]);
        }
    }

    public String getLog(String header) {
        // Works on a copy, so the partial row is not committed and repeated calls give the same
        // text.
        StringBuilder log = new StringBuilder(logBuffer);
        if (index != 0) {
            if (log.length() != 0) {
                log.append('\n');
            }
            log.append(formatBuffer());
        }
        if (limit >= 0 && count > limit) {
            // E.g. with limit 512 and 600 bytes seen, this appends "truncated at 512 of 600...".
            log.append(String.format("\ntruncated at %d of %d...", limit, count));
        }
        // The header is a format taking the byte count, e.g. "in[%d]:" with 20 bytes gives
        // "in[20]:".
        return log.length() == 0 ? String.format(header, count) : String.format(header, count) + "\n" + log.toString();
    }

    public void resetLog()
    {
        index = 0;
        logBuffer.setLength(0);
    }

    private String formatBuffer() {
        StringBuilder sb = new StringBuilder();
        int i;
        for (i = 0; i < buffer.length; i++) {
            if (i >= index) {
                sb.append("  ");
            }
            else {
                // Bytes below 0x10 give one hex digit, so a leading zero keeps every byte two
                // characters wide: 0x0a prints as 0a.
                if ((buffer[i] & 0xf0) == 0)
                {
                    sb.append('0').append(Integer.toHexString(buffer[i] & 0xff));
                }
                else {
                    sb.append(Integer.toHexString(buffer[i] & 0xff));
                }
            }
            if (i % 4 == 3) {
                sb.append(' ');
            }
        }
        // The text column covers only the filled part of the row.
        for (i = 0; i < Math.min(buffer.length, index); i++) {
            int c = buffer[i] & 0xff;
            if (c < ' ' || c >= '\u007f') { // non-printable bytes shown as '.'
                c = '.';
            }
            sb.append((char)c);
        }
        return sb.toString();
    }
}
