package com.zalrebex.zangi.core.common;

import java.util.Timer;

/**
 * A Timer whose thread carries a name (seen in thread dumps and logs).
 */
public class NamedTimer extends Timer {
    public NamedTimer(String name) {
        super(name);
    }
}
