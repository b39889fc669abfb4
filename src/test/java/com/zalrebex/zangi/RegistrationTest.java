/*
 * Drives registration end to end against the loopback stub server, then checks which screen the
 * launcher opens. Each test starts the app through AppHost, then clicks and types into the
 * activity's views. Between steps it uses await, which advances the main looper in 20 ms steps so
 * that background server calls and delayed UI work can finish. PINs and mailed codes are read back
 * from StubServer rather than fixed in the test. The @After method clears activities, preferences,
 * launcher arguments and server state, so each test starts unregistered.
 */
package com.zalrebex.zangi;

import android.app.Activity;
import android.content.Intent;
import android.provider.Telephony;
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
import org.robolectric.RuntimeEnvironment;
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
    /**
     * Preference key for the signed-in username. Phone sign-ins store the country code joined to
     * the number, e.g. "1" + "2015550123" gives "12015550123".
     */
    private static final String USER = "IDENTITY_USERNAME.com.beint.zangi.core.c.b";
    private static final String CODE = "1";
    private static final String NUMBER = "2015550123";
    /**
     * The engine singleton's configuration, which the app itself reads too. Clearing its
     * preferences in signOut therefore resets the registered state between tests.
     */
    private final ConfigurationService config = (ConfigurationService) ZangiEngine.getInstance().getConfigurationService();

    /**
     * Runs after each test, so the next one starts with no open activities, no stored username or
     * registration flag, no launcher arguments and a reset stub server.
     */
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
        // Three taps on next pass the getting-started pages. knownNumberOnPinScreen skips them by
        // storing GETTING_STARTED_IS_ENDED instead.
        for (int i = 0; i < 3; i++) {
            click(reg, R.id.next_button_id);
        }
        enterNumber(reg);
        // On this path two alert dialogs follow the number entry, and each is accepted with its
        // positive button. The known-number path confirms only one.
        confirmDialog();
        confirmDialog();
        // The stub server issues the PIN for the full number. Waiting for both the PIN and the PIN
        // field keeps the test from typing before the screen exists.
        await(() -> StubServer.pinFor(CODE + NUMBER) != null && reg.findViewById(R.id.pin_code) != null);
        type(reg, R.id.pin_code, StubServer.pinFor(CODE + NUMBER));
        Activity home = permissionsAndProfileToHome(reg);
        assertTrue(home instanceof HomeActivity);
        assertEquals(2, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(CODE + NUMBER, config.getString(USER, ""));
        // A second launch goes straight home, because the username and the registration flag are
        // now both stored.
        assertTrue(AppHost.start() instanceof HomeActivity);
    }

    @Test
    public void newUserSignsInByEMailWithTheMailedCodeOnly() throws Exception {
        String email = "ann@example.org";
        RegistrationActivity reg = (RegistrationActivity) AppHost.start();
        for (int i = 0; i < 3; i++) {
            click(reg, R.id.next_button_id);
        }
        click(reg, R.id.btn_email);
        type(reg, R.id.et_text_email, email);
        click(reg, R.id.continue_btn);
        await(() -> StubServer.emailCodeFor(email) != null && reg.findViewById(R.id.pin_code) != null);
        assertEquals("We sent a PIN code to " + email + ".", ((TextView) reg.findViewById(R.id.info_text)).getText().toString());
        // Moving the main looper's clock 91 s ahead runs the delayed switch to the resend offer
        // without real waiting.
        idleMainLooper(91, TimeUnit.SECONDS); // no code came: the resend offer
        assertEquals("No code? Resend it to " + email + ".", ((TextView) reg.findViewById(R.id.info_text)).getText().toString());
        String code = StubServer.emailCodeFor(email);
        // A wrong code built from the right one: add 1 modulo 10000, then pad to four digits. It
        // always differs, e.g. "0420" becomes "0421" and "9999" becomes "0000".
        type(reg, R.id.pin_code, String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        TextView message = awaitDialog().findViewById(android.R.id.message);
        assertEquals("Pin code is not valid", message.getText().toString());
        // Dismissing the error dialog leaves the PIN field free for the right code.
        confirmDialog();

        type(reg, R.id.pin_code, code);
        assertTrue(permissionsAndProfileToHome(reg) instanceof HomeActivity);
        // An e-mail sign-in stores a username starting with "999", not a country code and number.
        assertTrue(config.getString(USER, "").startsWith("999"));
    }

    @Test
    public void knownNumberGetsANewPinBySmsAndAWrongPinIsRefusedThenTheSmsSignsIn() throws Exception {
        RegistrationActivity reg = knownNumberOnPinScreen();
        String pin = StubServer.pinFor(CODE + NUMBER);
        type(reg, R.id.pin_code, String.format("%04d", (Integer.parseInt(pin) + 1) % 10000));

        TextView message = awaitDialog().findViewById(android.R.id.message);
        assertEquals(reg.getString(R.string.verification_failed_message), message.getText().toString());
        // After the refusal the PIN screen stays shown and editable, and no username has been
        // stored.
        assertTrue(reg.getSupportFragmentManager().findFragmentByTag("PIN_CODE").isVisible());
        assertTrue(reg.findViewById(R.id.pin_code).isEnabled());
        assertTrue(config.getString(USER, "").isEmpty());
        receiveSms(StubServer.lastSmsTextTo(CODE + NUMBER)); // the PIN's SMS is still read after the refusal
        // The PIN read from the SMS fills itself in and leads to the success screen without any
        // typing.
        await(() -> reg.getSupportFragmentManager().findFragmentByTag("AUTO_PIN_SUCCESS_SCREEN") != null);
    }

    @Test
    public void pinReadFromTheSmsTheServerSentSignsIn() throws Exception {
        RegistrationActivity reg = knownNumberOnPinScreen();
        receiveSms(StubServer.lastSmsTextTo(CODE + NUMBER));
        await(() -> reg.getSupportFragmentManager().findFragmentByTag("AUTO_PIN_SUCCESS_SCREEN") != null);
        // Only continue on the success screen moves on to the permission screens.
        click(reg, R.id.continue_btn);
        assertTrue(permissionsAndProfileToHome(reg) instanceof HomeActivity);
        assertEquals(CODE + NUMBER, config.getString(USER, ""));
    }

    @Test
    public void launcherSendsToRegistrationUnlessIdentityAndRegistrationAreBothStored() throws Exception {
        // A stored username alone still sends the launcher to registration. The next lines show
        // the same for the registration flag alone.
        config.putString(USER, CODE + NUMBER, true);
        assertTrue(AppHost.start() instanceof RegistrationActivity);
        config.remove(USER);
        config.putBoolean("isRegistred", true, true);
        assertTrue(AppHost.start() instanceof RegistrationActivity);
    }

    /** A number verified on another device: registration up to the PIN screen, a new PIN sent by SMS. */
    private RegistrationActivity knownNumberOnPinScreen() throws Exception {
        AppHost.startOutsideServers();
        // As the number's other device would: first ask for verification, then sign in with the
        // PIN that request issued. The app's later registration then finds the number already
        // verified.
        post("get_verify", "countryCode=" + CODE + "&number=" + NUMBER + "&call=true");
        post("api/signin", "username=" + CODE + NUMBER + "&verifyCode=" + StubServer.pinFor(CODE + NUMBER));
        config.putBoolean("GETTING_STARTED_IS_ENDED", true, true);
        RegistrationActivity reg = (RegistrationActivity) AppHost.start();
        enterNumber(reg);
        confirmDialog();
        // Waits for the SMS carrying the new PIN, whose text receiveSms can hand back to the app.
        await(() -> StubServer.lastSmsTextTo(CODE + NUMBER) != null && reg.findViewById(R.id.pin_code) != null);
        return reg;
    }

    /** Through the permission screens and the profile; returns the home screen the launcher opens then. */
    private Activity permissionsAndProfileToHome(RegistrationActivity reg) throws Exception {
        // For each permission screen, in this order: wait for its fragment tag, press continue,
        // then grant the request through AppHost.
        for (String permissions : new String[]{"CONTACTS_PERMISSION_SCREEN", "STORAGE_PERMISSION_SCREEN"}) {
            await(() -> reg.getSupportFragmentManager().findFragmentByTag(permissions) != null);
            click(reg, R.id.continue_btn);
            AppHost.allowPermissions(reg);
        }
        await(() -> reg.getSupportFragmentManager().findFragmentByTag("ADD_PROFILE_SCREEN") != null);
        click(reg, R.id.continue_btn);
        // Finishing alone is not enough. The registration flag is also awaited before the result
        // goes back to the launcher, whose routing depends on it.
        await(reg::isFinishing);
        await(() -> config.getBoolean("isRegistred", false));
        return AppHost.returnResult(reg);
    }

    /** As the system hands an incoming SMS to the app: an SMS_RECEIVED broadcast with one GSM deliver PDU (UCS-2 text). */
    private static void receiveSms(String text) throws Exception {
        // UTF_16BE matches the UCS-2 data coding declared in the header. The header's last byte
        // holds (byte) body.length, so the text must stay under 128 UTF-16 units.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
        // no SMSC; SMS-DELIVER; sender 4 digits "1234" (international); PID 0; DCS UCS-2; a timestamp; the text
        pdu.write(new byte[]{0x00, 0x04, 0x04, (byte) 0x91, 0x21, 0x43, 0x00, 0x08, 0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00, (byte) body.length});
        pdu.write(body);
        // The message travels in the "pdus" and "format" extras. Idling the main looper afterwards
        // runs the receivers.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp"));
        idleMainLooper();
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
        // Calling getOutputStream with doOutput set makes this a POST. Asking for the response
        // code sends it, and the code must be 200.
        HttpURLConnection connection = (HttpURLConnection) new URL(StubServer.url() + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, connection.getResponseCode());
    }

    private static void click(Activity activity, int id) throws Exception {
        // Waits until the view exists, is shown and is enabled, so a click on a screen still
        // loading neither fails nor is lost.
        await(() -> activity.findViewById(id) != null && activity.findViewById(id).isShown() && activity.findViewById(id).isEnabled());
        activity.findViewById(id).performClick();
        idleMainLooper();
    }

    private static void type(Activity activity, int id, String text) throws Exception {
        // Idling first lets pending fragment work create the field. await(() -> true) then gives
        // the text's listeners and any server call they start one 20 ms step.
        idleMainLooper();
        ((TextView) activity.findViewById(id)).setText(text);
        await(() -> true);
    }

    private static void confirmDialog() throws Exception {
        awaitDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();
    }

    private static AlertDialog awaitDialog() throws Exception {
        // The latest dialog must be an AlertDialog that is showing, so an earlier, dismissed
        // dialog does not count.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Lets time pass for the main looper and the loopback calls until the condition holds (10 s at most). */
    private static void await(BooleanSupplier condition) throws Exception {
        // Each round sleeps 20 ms so background threads run, then advances the looper 20 ms so
        // posted and delayed tasks run. The condition is checked only after a step, so at least
        // one step always passes.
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
