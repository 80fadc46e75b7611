/*
 * Lists, in declaration order, the three images that may appear next: APP_OLD, BSL, APP_NEW.
 */
package com.telnonex.firmware.dfu_enums;

public enum NextExpectedAppearance
{
    APP_OLD,
    
    BSL,
    
    APP_NEW,
    ;
}
