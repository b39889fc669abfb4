package com.zalrebex.zangi.data.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zalrebex.zangi.MainZangiActivity;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.common.AppConstants;
import com.zalrebex.zangi.core.signal.SignalState;
import com.zalrebex.zangi.data.StorageApi;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.ProfileImageActivity;

/**
 * The screen service (see StorageApi).
 */
public class StorageImpl implements StorageApi {

    public StorageImpl() {
    }

    /** The intent that shows the screen: the activity itself, or the fragment host naming the fragment. */
    static Intent screenIntent(Context context, Class<?> screen, Intent intent) {
        Intent i = intent == null ? new Intent() : new Intent(intent);
        if (Activity.class.isAssignableFrom(screen)) {
            i.setClass(context, screen);
        } else {
            i.setClass(context, BaseFragmentActivity.class);
            i.putExtra(BaseFragmentActivity.FRAGMENT_CLASS_EXTRA, screen.getName());
        }
        return i;
    }

    private void open(Class<?> screen, Intent intent, Activity from, boolean finishFrom) {
        Context context = from != null ? from : ZangiApplication.getContext();
        Intent i = screenIntent(context, screen, intent);
        if (from == null) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(i);
        if (finishFrom && from != null) {
            from.finish();
        }
    }

    @Override
    public void startActivity(Class<?> screen, Intent intent, Activity from, Boolean finishFrom) {
        open(screen, intent, from, finishFrom != null && finishFrom);
    }

    @Override
    public void showActivity(Class<?> screen, Intent intent, Activity from) {
        open(screen, intent, from, false);
    }

    @Override
    public void show(Class<?> screen) {
        open(screen, null, null, false);
    }

    @Override
    public void showFragment(Class<?> screen) {
        open(screen, null, null, false);
    }

    @Override
    public void showFragment(Class<?> screen, Object extra) {
        Intent intent = new Intent();
        if (extra instanceof Bundle) {
            intent.putExtras((Bundle) extra);
        } else if (extra instanceof Intent) {
            intent = (Intent) extra;
        } else if (extra != null) {
            intent.putExtra("id", String.valueOf(extra));
        }
        open(screen, intent, null, false);
    }

    @Override
    public void showFragment(Class<?> screen, Intent intent, Activity from, boolean finishFrom) {
        open(screen, intent, from, finishFrom);
    }

    @Override
    public void showScreen(Class<?> screen, Bundle arguments) {
        showFragment(screen, arguments);
    }

    @Override
    public void showScreen(Class<?> screen, Intent intent, Activity from, boolean finishFrom) {
        open(screen, intent, from, finishFrom);
    }

    @Override
    public void openScreen(Class<?> screen, Intent intent, Activity from, boolean finishFrom) {
        open(screen, intent, from, finishFrom);
    }

    @Override
    public void showFragmentInActivity(Class<?> screen, Intent intent, Activity from, boolean inFromTask) {
        open(screen, intent, inFromTask ? from : null, false);
    }

    @Override
    public void showCallScreen() {
        // The page is the call's state now: a call screen left with Back did not see the call move on.
        Bundle arguments = MainZangiActivity.getArguments();
        SignalState session = SignalState.getActiveSession();
        if (session != null && arguments.getInt(AppConstants.callScreenAction, 0) != CallingFragmentActivity.STATE_VIDEOCALL) {
            arguments.putInt(AppConstants.callScreenAction, session.isAccepted() ? CallingFragmentActivity.STATE_INCALL
                    : session.isIncoming() ? CallingFragmentActivity.STATE_INCOMING : CallingFragmentActivity.STATE_OUTGOING);
        }
        Context context = ZangiApplication.getContext();
        Intent intent = new Intent(context, CallingFragmentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    public void hideScreens() {
        Activity current = ZangiEngine.getInstance().getCurrentActivity();
        if (current != null && !(current instanceof HomeActivity) && !(current instanceof CallingFragmentActivity)) {
            current.finish();
        }
    }

    @Override
    public void showGallery(Object fragmentOrActivity, Object openType, int requestCode, Bundle arguments) {
        // The app's picker answers with the picked picture's file path ("com.x2one.flow.PHOTO_URI"), which the callers read.
        Intent intent = new Intent(ZangiApplication.getContext(), ProfileImageActivity.class)
                .putExtra(ProfileImageActivity.CHOOSE_EXTRA, true);
        if (arguments != null) {
            intent.putExtras(arguments);
        }
        if (fragmentOrActivity instanceof Fragment) {
            ((Fragment) fragmentOrActivity).startActivityForResult(intent, requestCode);
        } else if (fragmentOrActivity instanceof Activity) {
            ((Activity) fragmentOrActivity).startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void pickImage(Object fragmentOrActivity, Object selectionType, int requestCode, Bundle arguments) {
        showGallery(fragmentOrActivity, selectionType, requestCode, arguments);
    }
}
