/*
 * Maps each request code to its Android permissions and checks them with ContextCompat. When
 * asking is wanted, it adds a headless RequestFragment to the current Activity, which requests on
 * creation, reports through PermissionResultCallback and then removes itself. All the public check
 * and request variants delegate to checkPermissions, and the three-argument requestPermission
 * always asks. The boolean result reflects only the state at call time; the user's answer arrives
 * later through the callback.
 */
package com.zalrebex.zangi.core.common;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Pair;

import com.zalrebex.zangi.ZangiEngine;

import java.util.ArrayList;

/**
 * Runtime permissions by the request codes the screens use: 1001 calls (microphone), 1002 code
 * scanning (camera), 1006 contacts, 1007 storage, 1008 phone state, 1009 video calls (camera and
 * microphone), 1010 saving contacts, 1011 taking photos (camera), 1012 voice messages (microphone).
 * A check answers true when every permission of the code is granted; otherwise, when asked to,
 * it asks the user and hands the answer to the callback later.
 */
public class PermissionHelper {

    public interface PermissionResultCallback {
        /**
         * Each pair is a requested permission and whether it was granted. allGranted is false when
         * nothing came back.
         */
        void onResult(ArrayList<Pair<String, Boolean>> permissions, boolean allGranted);
    }

    /**
     * An unknown code gives an empty array. allGranted accepts an empty array, so checkPermissions
     * returns true for that code without asking.
     */
    static String[] permissionsOf(int requestCode) {
        switch (requestCode) {
            case 1001:
            case 1012:
                return new String[]{Manifest.permission.RECORD_AUDIO};
            case 1002:
            case 1011:
                return new String[]{Manifest.permission.CAMERA};
            case 1006:
                return new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
            case 1007:
                return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            case 1008:
                return new String[]{Manifest.permission.READ_PHONE_STATE};
            case 1009:
                return new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
            case 1010:
                return new String[]{Manifest.permission.WRITE_CONTACTS};
            default:
                return new String[0];
        }
    }

    /**
     * Stops at the first permission that is not granted. An empty array yields true.
     */
    private static boolean allGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the permissions of requestCode are granted. Otherwise, with request set, the user
     * is asked (the callback gets the answer) and false is returned.
     */
    public static boolean checkPermissions(Context context, int requestCode, boolean request, PermissionResultCallback callback) {
        if (context == null) {
            // With no context nothing is requested and the callback is never called.
            return false;
        }
        String[] permissions = permissionsOf(requestCode);
        if (allGranted(context, permissions)) {
            return true;
        }
        // When request is false, or ask cannot proceed, the callback is never invoked. Callers
        // must then act on the false return alone.
        if (request) {
            ask(context, requestCode, permissions, callback);
        }
        return false;
    }

    public static boolean checkPermission(Context context, int requestCode, boolean request, PermissionResultCallback callback) {
        return checkPermissions(context, requestCode, request, callback);
    }

    public static boolean requestPermissions(Context context, int requestCode, boolean request, PermissionResultCallback callback) {
        return checkPermissions(context, requestCode, request, callback);
    }

    public static boolean requestPermission(Context context, int requestCode, boolean request, PermissionResultCallback callback) {
        return checkPermissions(context, requestCode, request, callback);
    }

    public static boolean requestPermission(Context context, int requestCode, PermissionResultCallback callback) {
        return checkPermissions(context, requestCode, true, callback);
    }

    private static Activity activityOf(Context context) {
        Context c = context;
        // Walks the chain of wrapped contexts until it reaches an Activity. A chain without one,
        // such as the application context, falls back to the engine's current activity, which may
        // be null.
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return ZangiEngine.getInstance().getCurrentActivity();
    }

    /** Asks through a headless fragment of the screen in front, which receives the answer. */
    private static void ask(Context context, int requestCode, String[] permissions, PermissionResultCallback callback) {
        Activity activity = activityOf(context);
        // Nothing is requested without a live activity, or below Android M where permissions are
        // granted at install. In these cases the callback is not called.
        if (activity == null || activity.isFinishing() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.requestCode = requestCode;
        fragment.permissions = permissions;
        fragment.callback = callback;
        FragmentManager manager = activity.getFragmentManager();
        // commitAllowingStateLoss lets the fragment be added even after the activity has saved its
        // state. The tag carries the request code.
        manager.beginTransaction().add(fragment, "permission_" + requestCode).commitAllowingStateLoss();
    }

    /** Requests the permissions once attached and hands the answer to the callback, then leaves. */
    public static class RequestFragment extends Fragment {
        /**
         * These fields are set by ask before the fragment is added and are not kept in a Bundle.
         */
        int requestCode;
        String[] permissions;
        PermissionResultCallback callback;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A fragment recreated by the system loses the fields set by ask, so permissions is
            // null and the fragment removes itself without requesting.
            if (permissions == null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(permissions, requestCode);
        }

        @Override
        public void onRequestPermissionsResult(int code, String[] requested, int[] grantResults) {
            ArrayList<Pair<String, Boolean>> results = new ArrayList<>();
            // all starts true only if something was asked, so an empty, cancelled result reports
            // not granted. A grantResults array shorter than requested counts the missing entries
            // as denied.
            boolean all = requested.length > 0;
            for (int i = 0; i < requested.length; i++) {
                boolean granted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
                results.add(new Pair<>(requested[i], granted));
                all &= granted;
            }
            if (callback != null) {
                callback.onResult(results, all);
            }
            // The manager is null once the fragment is detached, in which case removal is skipped.
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}
