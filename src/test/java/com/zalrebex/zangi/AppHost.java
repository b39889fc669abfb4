package com.zalrebex.zangi;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.zalrebex.zangi.stubs.server.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * The host's part of a start under Robolectric: launches the manifest's launcher activity in the real
 * Application, lets the main looper run, and brings up each activity the app starts, the way the system would.
 */
public final class AppHost {
    private AppHost() {
    }

    /** Starts the launcher; returns the activity on screen once the app stops starting others. */
    public static Activity start() {
        Context context = RuntimeEnvironment.getApplication();
        // The native graphics runtime looks its JNI classes (NIO buffers, file descriptors) up once, on the thread
        // that needs them first; on a worker thread (e.g. an avatar decoded in the background) that aborts the JVM.
        // A device has them preloaded: here the main thread makes the runtime look them up.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        // StoragePaths keeps the files folder of the JVM's first test; as the device's external storage it stays one
        // of the file provider's roots, so files kept there can be handed to other apps (e.g. the camera) in every test.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(java.nio.file.Paths.get(com.zalrebex.zangi.core.services.impl.StoragePaths.ROOT_PATH));
        startOutsideServers();
        listenAsANewProcess();
        startServices();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return follow(launch);
    }

    /**
     * A user signed in with the PIN the stubs/ server sent to the number; the identity and token stored as the
     * app's sign-in stores them and the engine signed in with them. Returns what the launcher opens then (the home screen).
     */
    public static Activity signedInHome(String code, String number) throws Exception {
        String token = accessToken(code + number);
        ZangiEngine.getInstance().getRegistrationService().saveRegistrationData(null, number, code, "", "", false, token);
        ZangiEngine.getInstance().getConfigurationService().putBoolean("isRegistred", true, true);
        com.zalrebex.zangi.core.services.impl.HTTPServices.INSTANCE.refresh();
        NotificationEngine.getInstance().getConnectionService().disconnect(); // as registration does once it saved the identity
        NotificationEngine.getInstance().getConnectionService().connect();
        Activity home = start();
        idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS); // the engine's registration reaches the home screen
        return home;
    }

    /** Signs the number in on the loopback API server with the PIN it sent there; returns the account's access token. */
    public static String accessToken(String number) {
        startOutsideServers();
        post("get_verify", "number=" + number);
        String reply = post("api/signin", "username=" + number + "&verifyCode=" + StubServer.pinFor(number));
        return new com.google.gson.JsonParser().parse(reply).getAsJsonObject().getAsJsonObject("body").get("accessToken").getAsString();
    }

    /** A form posted to the loopback API server, as another client makes it; returns the reply's body. */
    public static String post(String path, String form) {
        try {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(StubServer.url() + path).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(form.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            try (java.io.InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Brings up the activity for intent, then each activity started from it; returns the top one. */
    public static Activity follow(Intent intent) {
        Activity top = null;
        for (int hops = 0; intent != null && hops < 10; hops++) {
            Class<? extends Activity> type = activityClass(intent);
            if (type == null) {
                break;
            }
            ActivityController<? extends Activity> controller = running(type);
            if (controller != null) {
                controller.newIntent(intent); // a singleTop/singleTask activity that runs gets the intent
            } else {
                controller = Robolectric.buildActivity(type, intent).setup();
                controllers.add(controller);
                callers.put(controller.get(), top);
            }
            idleMainLooper();
            if (top != null && top != controller.get() && !top.isFinishing() && (info(top).flags & ActivityInfo.FLAG_NO_HISTORY) != 0) {
                top.finish(); // as the system ends a noHistory activity once another one covers it
            }
            top = controller.get();
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            lastUnstarted = intent;
        }
        return top;
    }

    private static Context listening;

    /**
     * As a new process does: the avatar manager (one object per process, here per JVM) listens for profile pictures
     * on this test's Application, not only on that of the test that first used it.
     */
    private static void listenAsANewProcess() {
        Context app = RuntimeEnvironment.getApplication();
        if (listening == app) {
            return;
        }
        listening = app;
        try {
            java.lang.reflect.Field receiver = AvatarManager.class.getDeclaredField("singleContactUpdateUIReceiver");
            receiver.setAccessible(true);
            android.content.IntentFilter filter = new android.content.IntentFilter("com.x2one.flow.PROFILE_PICTURE_INTENT");
            filter.addAction("com.x2one.flow.updateContactAfterNativeChange");
            filter.addAction("com.x2one.flow.REMOVE_SINGLE_PROFILE_AVATAR_FROM_CACHE");
            android.content.BroadcastReceiver listener = (android.content.BroadcastReceiver) receiver.get(AvatarManager.INSTANCE);
            try {
                app.unregisterReceiver(listener); // registered already when the object started in this test
            } catch (IllegalArgumentException notYet) {
                // registered on an earlier test's Application
            }
            app.registerReceiver(listener, filter);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts what the app reaches outside itself: the stubs/ replacement of its HTTP API server on loopback.
     * Retrofit delivers its callbacks on the main thread only when it sees the Android VM, as on a device.
     */
    public static String startOutsideServers() {
        System.setProperty("java.vm.name", "Dalvik");
        return StubServer.start();
    }

    /** Brings up each service the app has started (as the system would), so that its receivers listen. */
    @SuppressWarnings("unchecked")
    public static void startServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        idleMainLooper();
    }

    private static final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    /** The activities brought up in this test that are not finishing, the oldest first: the screens a user can still go back to. */
    public static List<Activity> alive() {
        List<Activity> alive = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : controllers) {
            if (!controller.get().isFinishing()) {
                alive.add(controller.get());
            }
        }
        return alive;
    }

    private static ActivityInfo info(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running activity of type when its launch mode reuses it (singleTop, singleTask), else null. */
    private static ActivityController<? extends Activity> running(Class<? extends Activity> type) {
        for (ActivityController<? extends Activity> controller : controllers) {
            Activity activity = controller.get();
            if (activity.getClass() == type && !activity.isFinishing() && info(activity).launchMode != ActivityInfo.LAUNCH_MULTIPLE) {
                return controller;
            }
        }
        return null;
    }

    /** As the system does with the activities that finished: destroys them. */
    public static void destroyFinished() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            if (controllers.get(i).get().isFinishing()) {
                controllers.remove(i).close();
            }
        }
        idleMainLooper();
    }

    /** Ends every activity brought up in this test, the newest first, as the system does when the app's task is closed. */
    public static void closeAll() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            if (controllers.get(i).get().getApplication() == RuntimeEnvironment.getApplication()) {
                controllers.get(i).close();
            }
        }
        controllers.clear();
        idleMainLooper();
    }

    /** Ends the test's app and signs the user out: no settings, launch arguments or server accounts are left for the next test. */
    public static void signOut() {
        closeAll();
        ((com.zalrebex.zangi.core.services.impl.ConfigurationService) ZangiEngine.getInstance().getConfigurationService())
                .getSharedPreferences().edit().clear().commit();
        com.zalrebex.zangi.core.services.impl.UserSettingsService.getInstance().resetSettings();
        MainZangiActivity.getArguments().clear();
        StubServer.reset();
    }

    /**
     * As a new process starts: no database open yet. A timer of the previous test's app (the chats tab's one-second
     * refresh) may have opened one in that app's data folder after it ended.
     */
    public static void freshProcess() {
        com.zalrebex.zangi.core.db.DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).close();
    }

    /** Each activity brought up by follow, to the activity that started it. */
    private static final Map<Activity, Activity> callers = new WeakHashMap<>();

    /**
     * As the system does once an activity finished: hands its result to the activity that started it,
     * then brings up what that one starts; returns the top activity (the caller when it starts nothing).
     */
    public static Activity returnResult(Activity finished) {
        Activity caller = callers.get(finished);
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idleMainLooper();
        Activity next = follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        return next != null ? next : caller;
    }

    /**
     * As the system does once an activity finished that its caller wants no result from: destroys it and brings the
     * activity under it back to the front (paused while covered, then resumed); returns that one.
     */
    public static Activity back(Activity finished) {
        int i = 0;
        while (controllers.get(i).get() != finished) {
            i++;
        }
        ActivityController<? extends Activity> under = controllers.get(i - 1).pause();
        controllers.remove(i).pause().stop().destroy();
        under.resume();
        idleMainLooper();
        return under.get();
    }

    /**
     * As a user who allowed storage on registration's permissions screen: the avatars shown are then cached on disk
     * at once, with no permission dialog started at a moment that depends on when they finish loading.
     */
    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** As the user allows everything the system's permission dialog (opened last by activity) asks for. */
    public static void allowPermissions(Activity activity) {
        answerPermissions(activity, true);
    }

    /** As the user allows, or denies, everything the system's permission dialog (opened last by activity) asks for. */
    public static void answerPermissions(Activity activity, boolean allow) {
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idleMainLooper();
    }

    /** The intent the app started last that could not be brought up (a system screen, or a class not in the build), or null. */
    public static Intent lastUnstarted;

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        if (intent.getComponent() == null) {
            return null; // a system screen (e.g. the permission dialog)
        }
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The texts a user sees on the activity's screen. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Prints the activity with its visible texts and writes a PNG of its screen under target/screens/. */
    public static File show(Activity activity, String name) throws Exception {
        System.out.println("On screen: " + activity.getClass().getName());
        for (String text : visibleTexts(activity)) {
            System.out.println("  " + text);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file.getPath());
        return file;
    }
}
