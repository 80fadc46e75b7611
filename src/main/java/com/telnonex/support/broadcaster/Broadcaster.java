/*
 * Process-wide singleton that fans PortEvent notifications out to subscribers. transmit wraps the
 * event and an optional extra in a Packet and deposits it on a ConsumerThread. That thread's
 * process callback then calls every subscribed listener in subscription order. The list is guarded
 * by LOCK and copied before delivery, so a listener may subscribe or unsubscribe during a callback
 * without changing the current round. destroy stops the thread and drops the instance, and the
 * next get builds a fresh, empty one.
 */
package com.telnonex.support.broadcaster;

import com.telnonex.support.ConsumerThread;

import java.util.ArrayList;

public class Broadcaster {

    private static Broadcaster singleton;
    private final ArrayList<BroadcastListener> list = new ArrayList<BroadcastListener>();
    private final Object LOCK = new Object();
    
    private final ConsumerThread broadcastThread = new ConsumerThread(false, 100, null) {

        /*
        * This thread is posting notifications to clients
        */
        @Override
        protected void process(Object payload, int numItems) {
            Packet p = (Packet)payload;
            ArrayList<BroadcastListener> listCopy;
            synchronized (LOCK) {
                // Listeners are called outside the lock, so a slow listener doesn't block
                // subscribe, unsubscribe or destroy.
                listCopy = new ArrayList<BroadcastListener>(list);
            }
            for (BroadcastListener listener : listCopy) {
                listener.broadcastEvent(p.event, p.extra);
            }
        }
    };
    
    private Broadcaster() {
    }
    
    public static Broadcaster get() {
        if (singleton == null) {
            synchronized (Broadcaster.class) {
                if (singleton == null) {
                    singleton = new Broadcaster();
                   }
               }
            }
        return singleton;
        }

    /**
     * Clears the subscriber list, so listeners must subscribe again on the instance that the next
     * get creates.
     */
    public static void destroy() {
        if (singleton != null) {
            singleton.broadcastThread.stopConsuming();
            synchronized (singleton.LOCK) {
                singleton.list.clear();
            }
        }
        singleton = null;
    }

    public void subscribe(BroadcastListener listener) {
        synchronized (LOCK) {
            // Repeat subscriptions, judged by equals, are ignored, so each listener gets an event
            // once per transmit.
            if (list.contains(listener) == false) {
                list.add(listener);
            }
        }
    }

    public void unsubscribe(BroadcastListener listener) {
        synchronized (LOCK) {
            list.remove(listener);
        }
    }
    
    public void transmit(PortEvent booEvent) {
        broadcastThread.deposit(new Packet(booEvent));
    }

    public void transmit(PortEvent booEvent, Object extra) {
        broadcastThread.deposit(new Packet(booEvent, extra));
    }
    
    private class Packet {
        private final PortEvent event;
        /**
         * Left null by the single-argument constructor, and that null is what listeners receive.
         */
        private Object extra;
        
        private Packet(PortEvent booEvent) {
            this.event = booEvent;
        }
        
        private Packet(PortEvent booEvent, Object o) {
            this.event = booEvent;
            this.extra = o;
        }
    }
}
