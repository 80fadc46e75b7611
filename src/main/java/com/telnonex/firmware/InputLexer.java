/*
 * Splits a string into tokens: hex numbers, '@', a quit letter Q or q, comments from '#' or ';' to
 * the end of the line, end of input, and ERROR for anything else. Any character at or below a
 * space is skipped. After each nextToken call, lexeme and value describe the token just read.
 */
package com.telnonex.firmware;

class InputLexer {

    enum ETok {
        AT, NUMBER, COMMENT, QUIT, EOI, ERROR
    }

    private final String input;
    private final int length;
    private int index;
    private String lexeme;
    private int value;

    InputLexer(String ip) {
        this.input = ip;
        this.length = ip.length();
    }

    ETok nextToken() {
        while (index < length) {
            if (input.charAt(index) > ' ')
                break;
            index++;
        }
        if (index >= length) {
            return ETok.EOI;
        }
        char ch = input.charAt(index);
        // Checked before hex digits, though Q is not a hex digit anyway.
        if (ch == 'Q' || ch == 'q') {
            lexeme = Character.toString(ch);
            index++;
            return ETok.QUIT;
        }
        if (isxdigit(ch)) {
            int start = index;
            do {
                index++;
            } while (index < length && isxdigit(input.charAt(index)));
            lexeme = input.substring(start, index);
            // Parsed as hexadecimal, so "1F2" gives 498; a run above 7FFFFFFF, such as "FFFFFFFF",
            // makes parseInt throw NumberFormatException.
            value = Integer.parseInt(lexeme, 16);
            return ETok.NUMBER;
        }
        if (ch == '@') {
            lexeme = Character.toString(ch);
            index++;
            return ETok.AT;
        }
        if (ch == '#' || ch == ';') {
            int start = index + 1;
            index = start;
            while (index < length) {
                // index ends past the newline, and trim removes that newline and surrounding
                // spaces from the lexeme.
                ch = input.charAt(index++);
                if (index >= length || ch == '\r' || ch == '\n')
                    break;
            }
            lexeme = input.substring(start, index).trim();
            return ETok.COMMENT;
        }
        // ERROR leaves index where it was, so calling again returns ERROR again.
        return ETok.ERROR;
    }

    String lexeme() {
        return lexeme;
    }

    int value() {
        return value;
    }

    /**
     * Only a NUMBER token from 0 to FF may be read as a byte; anything else fails with
     * AssertionError.
     */
    byte byteValue() {
        if (value < 0 || value > 0xFF)
            throw new AssertionError();
        return (byte) value;
    }

    private static boolean isxdigit(char ch) {
        return Character.isDigit(ch) || ('A' <= ch && ch <= 'F') || ('a' <= ch && ch <= 'f');
    }
}
