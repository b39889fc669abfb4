package com.zalrebex.zangi.core.services.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * Who is online, as the engine reports it: the last known presence per number (E.164, without
 * "+"). Unknown or offline numbers have no status.
 */
public class PresenceService {

    /** A number's presence: online since the given time (ms). */
    public static final class Presence {
        private final String number;
        private final long since;

        Presence(String number, long since) {
            this.number = number;
            this.since = since;
        }

        public String getNumber() {
            return number;
        }

        public long getSince() {
            return since;
        }
    }

    private static final PresenceService instance = new PresenceService();

    private final Map<String, Presence> online = new HashMap<>();

    private PresenceService() {
    }

    public static PresenceService getInstance() {
        return instance;
    }

    private static String key(String number) {
        return number == null ? null : number.replace("+", "");
    }

    /** The number's presence while it is online, else null. */
    public synchronized Presence getStatus(String number) {
        return online.get(key(number));
    }

    public synchronized void setStatus(String number, boolean isOnline) {
        if (isOnline) {
            online.put(key(number), new Presence(key(number), System.currentTimeMillis()));
        } else {
            online.remove(key(number));
        }
    }
}
