/*
 * Finds an enum constant by its FPEnum int value, scanning linearly and returning the first match,
 * or null when none matches.
 */
package com.telnonex.support.lang;

public class EnumHelper {

    public static <T> T findValue(T[] enumerations, int target) {
        for (int i = 0, numEnumerations = enumerations.length; i < numEnumerations; i++) {
            // Every element must implement FPEnum, or this cast throws ClassCastException.
            FPEnum fpEnum = (FPEnum) enumerations[i];
            if (fpEnum.value() == target) {
                return enumerations[i];
            }
        }

        return null;
    }
}
