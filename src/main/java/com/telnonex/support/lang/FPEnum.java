/*
 * Gives an enum constant an int code that EnumHelper.findValue matches against.
 */
package com.telnonex.support.lang;

public interface FPEnum {
    int value();
}
