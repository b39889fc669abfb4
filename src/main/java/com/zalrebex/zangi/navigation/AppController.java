package com.zalrebex.zangi.navigation;

/**
 * Where a screen change leads (put into intents as a Serializable, e.g. under
 * "com.x2one.flow.NAVIGATION_TYPE" or as the registration result).
 */
public enum AppController {
    SHOW_CHAT,
    SHOW_CONTACT,
    SHOW_HOME_SCREEN,
    VIRTUAL_NETWORK_SIGN_IN
}
