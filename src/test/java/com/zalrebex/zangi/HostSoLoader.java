package com.zalrebex.zangi;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part for Fresco's native loader: the JVM host has no Android native libraries to unpack, so
 * SoLoader starts in its test mode (libraries count as loaded) instead of reading the app's native library dir.
 */
@Implements(SoLoader.class)
public class HostSoLoader {
    @Implementation
    protected static void init(Context context, int flags) {
        SoLoader.setInTestMode();
    }
}
