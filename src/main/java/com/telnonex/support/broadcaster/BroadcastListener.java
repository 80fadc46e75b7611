/*
 * Callback that Broadcaster invokes for each transmitted event, with the extra passed to transmit,
 * or null.
 */
package com.telnonex.support.broadcaster;

public interface BroadcastListener {

    void broadcastEvent(PortEvent booEvent, Object extra);
}
