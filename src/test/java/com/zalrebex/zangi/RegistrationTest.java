package com.zalrebex.zangi;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.x2one.flow.R;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.register.RegistrationActivity;
import com.zalrebex.zangi.stubs.server.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** Registration from the launcher: RegistrationActivity's screens, its result, and the launcher's routing. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private static final String USER = "IDENTITY_USERNAME.com.beint.zangi.core.c.b";
    private static final String CODE = "1";
    private static final String NUMBER = "2015550123";
    private final ConfigurationService config = (ConfigurationService) ZangiEngine.getInstance().getConfigurationService();

    @After
    public void signOut() {
        AppHost.closeAll();
        config.getSharedPreferences().edit().clear().commit();
        MainZangiActivity.getArguments().clear();
        StubServer.reset();
    }

    @Test
    public void newUserRegistersThenTheLauncherOpensHome() throws Exception {
        RegistrationActivity reg = (RegistrationActivity) AppHost.start();
        for (int i = 0; i < 3; i++) {
            click(reg, R.id.next_button_id);
        }
        enterNumber(reg);
        confirmDialog();
        confirmDialog();
        await(() -> StubServer.pinFor(CODE + NUMBER) != null && reg.findViewById(R.id.pin_code) != null);
        type(reg, R.id.pin_code, StubServer.pinFor(CODE + NUMBER));
        for (String permissions : new String[]{"CONTACTS_PERMISSION_SCREEN", "STORAGE_PERMISSION_SCREEN"}) {
            await(() -> reg.getSupportFragmentManager().findFragmentByTag(permissions) != null);
            click(reg, R.id.continue_btn);
            AppHost.allowPermissions(reg);
        }
        await(() -> reg.getSupportFragmentManager().findFragmentByTag("ADD_PROFILE_SCREEN") != null);
        click(reg, R.id.continue_btn);
        await(reg::isFinishing);
        await(() -> config.getBoolean("isRegistred", false));

        Activity home = AppHost.returnResult(reg);
        assertTrue(home instanceof HomeActivity);
        assertEquals(2, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(CODE + NUMBER, config.getString(USER, ""));
        assertTrue(AppHost.start() instanceof HomeActivity);
    }

    @Test
    public void knownNumberGetsANewPinBySmsAndAWrongPinIsRefused() throws Exception {
        AppHost.startOutsideServers();
        post("get_verify", "countryCode=" + CODE + "&number=" + NUMBER + "&call=true");
        post("api/signin", "username=" + CODE + NUMBER + "&verifyCode=" + StubServer.pinFor(CODE + NUMBER));
        config.putBoolean("GETTING_STARTED_IS_ENDED", true, true);
        RegistrationActivity reg = (RegistrationActivity) AppHost.start();
        enterNumber(reg);
        confirmDialog();
        await(() -> StubServer.lastSmsTextTo(CODE + NUMBER) != null && reg.findViewById(R.id.pin_code) != null);
        String pin = StubServer.pinFor(CODE + NUMBER);
        type(reg, R.id.pin_code, String.format("%04d", (Integer.parseInt(pin) + 1) % 10000));

        TextView message = awaitDialog().findViewById(android.R.id.message);
        assertEquals(reg.getString(R.string.verification_failed_message), message.getText().toString());
        assertTrue(reg.getSupportFragmentManager().findFragmentByTag("PIN_CODE").isVisible());
        assertTrue(reg.findViewById(R.id.pin_code).isEnabled());
        assertTrue(config.getString(USER, "").isEmpty());
    }

    @Test
    public void launcherSendsToRegistrationUnlessIdentityAndRegistrationAreBothStored() throws Exception {
        config.putString(USER, CODE + NUMBER, true);
        assertTrue(AppHost.start() instanceof RegistrationActivity);
        config.remove(USER);
        config.putBoolean("isRegistred", true, true);
        assertTrue(AppHost.start() instanceof RegistrationActivity);
    }

    /** On the first registration screen: phone, the number, continue. */
    private static void enterNumber(RegistrationActivity reg) throws Exception {
        click(reg, R.id.btn_phone);
        type(reg, R.id.country_code, CODE);
        type(reg, R.id.user_id, NUMBER);
        click(reg, R.id.continue_btn);
    }

    /** A call to the loopback API server, as another device of the number's owner makes it. */
    private static void post(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(StubServer.url() + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, connection.getResponseCode());
    }

    private static void click(Activity activity, int id) throws Exception {
        await(() -> activity.findViewById(id) != null && activity.findViewById(id).isShown() && activity.findViewById(id).isEnabled());
        activity.findViewById(id).performClick();
        idleMainLooper();
    }

    private static void type(Activity activity, int id, String text) throws Exception {
        idleMainLooper();
        ((TextView) activity.findViewById(id)).setText(text);
        await(() -> true);
    }

    private static void confirmDialog() throws Exception {
        awaitDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();
    }

    private static AlertDialog awaitDialog() throws Exception {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Lets time pass for the main looper and the loopback calls until the condition holds (10 s at most). */
    private static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            Thread.sleep(20);
            idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }
}
