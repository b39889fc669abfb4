package com.zalrebex.zangi.data;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The screen service: opens screens. A screen class that is an Activity is started as such; a
 * fragment class is shown in the fragment host activity (BaseFragmentActivity), with the intent's
 * or bundle's extras as its arguments.
 */
public interface StorageApi {

    /** Starts the screen with the intent (its action and extras kept); finishFrom closes the calling activity. */
    void startActivity(Class<?> screen, Intent intent, Activity from, Boolean finishFrom);

    void showActivity(Class<?> screen, Intent intent, Activity from);

    void show(Class<?> screen);

    void showFragment(Class<?> screen);

    /** extra: a Bundle of arguments, or a String handed over as the "id" argument, or null. */
    void showFragment(Class<?> screen, Object extra);

    void showFragment(Class<?> screen, Intent intent, Activity from, boolean finishFrom);

    void showScreen(Class<?> screen, Bundle arguments);

    void showScreen(Class<?> screen, Intent intent, Activity from, boolean finishFrom);

    void openScreen(Class<?> screen, Intent intent, Activity from, boolean finishFrom);

    void showFragmentInActivity(Class<?> screen, Intent intent, Activity from, boolean inFromTask);

    /** Brings the running call screen to the front. */
    void showCallScreen();

    /** Closes the screen in front, unless it is the home or the call screen (an incoming call takes over). */
    void hideScreens();

    /** Lets the user pick an image; the result goes to the fragment's or activity's onActivityResult. */
    void showGallery(Object fragmentOrActivity, Object openType, int requestCode, Bundle arguments);

    void pickImage(Object fragmentOrActivity, Object selectionType, int requestCode, Bundle arguments);
}
