/*
 * A plain mutable holder for one firmware send: completion and error flags, progress, and
 * timestamps. sendStartTime starts at Long.MAX_VALUE instead of zero.
 */
package com.valvator.applications.chronometer;

class FirmwareSendStatus {
    boolean complete;
    boolean success;
    boolean connectionError;
    boolean isDownloadAndActivate;
    int progress;
    long disconnectTime;
    long initialDisconnectTime;
    long initialReconnectTime;
    long sendStartTime = Long.MAX_VALUE;
    long downloadProgressTime;
    long sendCompleteTime;
    long sendButtonPressTime;
}
