package com.zalrebex.zangi.core.common;

/**
 * Registration features of this build.
 */
public class FeatureFlags {
    /** Sign-in by phone number (with PIN) is offered. */
    public static boolean NUMBER_SIGN_IN = true;
    /** The PIN of the verification SMS is filled in by itself. */
    public static boolean AUTO_VERIFICATION_ENABLED = true;
}
