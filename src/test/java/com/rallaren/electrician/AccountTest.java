/*
 * Runs the sign-up, OTP and login screens under Robolectric against ApiServer, which is reset to
 * its seed before each test. One test covers the full path from registration to a stored session.
 * Others check the server's refusal messages, the order of the local form checks, and the email
 * and mobile validators. Robolectric does not launch started activities, so each next screen is
 * built by hand from the intent that started returns.
 */
package com.rallaren.electrician;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.rallaren.ApiTest;
import com.rallaren.utils.AndyUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Sign up, verify the OTP, log in. */
public class AccountTest extends ApiTest {

    /**
     * Fills every sign-up field, with a fixed last name "Sen" and password "pw12", then presses
     * Next. The result comes later as a toast or a started activity, which the callers wait for.
     */
    private RegistrationActivity fillSignUp(String fname, String email, String mobile) {
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        type(activity, R.id.txtFname, fname);
        type(activity, R.id.txtLname, "Sen");
        type(activity, R.id.txtEmail, email);
        type(activity, R.id.txtMobile, mobile);
        type(activity, R.id.txtPassword, "pw12");
        click(activity, R.id.btnNext);
        return activity;
    }

    /**
     * Fills the login form and presses Login; the outcome is checked by the caller.
     */
    private LoginActivity logInWith(String mobile, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, R.id.txtMobile, mobile);
        type(activity, R.id.txtPassword, password);
        click(activity, R.id.btnLogin);
        return activity;
    }

    @Test
    public void newWorkerSignsUpVerifiesAndLogsIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.btnRegister);
        started(login, RegistrationActivity.class);

        // The new worker's id comes back from the server in the OTP intent and is then used to
        // read ApiServer's record directly.
        Intent otpIntent = started(fillSignUp("Asha", "asha@example.com", "9123456789"), OTPActivity.class);
        String wakerId = otpIntent.getStringExtra("wakerID");
        assertEquals("9123456789", otpIntent.getStringExtra("mobileNo"));
        assertEquals("Asha", server.waker(wakerId).getString("first_name"));

        OTPActivity otp = Robolectric.buildActivity(OTPActivity.class, otpIntent).setup().get();
        // The OTP is taken from the server record, so the test does not depend on how it is
        // generated.
        type(otp, R.id.txtOTP, server.waker(wakerId).getString("otp"));
        click(otp, R.id.btnVerify);
        started(otp, LoginActivity.class);
        assertEquals("Mobile number verified", ShadowToast.getTextOfLatestToast());

        started(logInWith("9123456789", "pw12"), MainActivity.class);
        // The stored name is first and last name joined by a space: "Asha" plus "Sen" gives "Asha
        // Sen".
        assertEquals(wakerId, prefs().getDriverid());
        assertEquals("Asha Sen", prefs().getDrivername());
        assertEquals("asha@example.com", prefs().getDriveremail());
        assertEquals(server.base + "picture.png", prefs().getDriverpic());
        assertEquals("1", prefs().getisLogin());
    }

    @Test
    public void serverRefusalsShowItsMessageAndStay() throws Exception {
        // 9876543210 is the mobile number of the worker in the seed, so this sign-up is refused.
        RegistrationActivity signUp = fillSignUp("Asha", "asha@example.com", "9876543210");
        waitForToast("Mobile number or email already registered");
        assertNull(shadowOf(signUp).getNextStartedActivity());

        // The refused sign-up started nothing, so the OTP screen gets the seeded worker's extras
        // by hand.
        Intent intent = new Intent().putExtra("mobileNo", "9876543210").putExtra("wakerID", "1");
        OTPActivity otp = Robolectric.buildActivity(OTPActivity.class, intent).setup().get();
        type(otp, R.id.txtOTP, "0000");
        click(otp, R.id.btnVerify);
        waitForToast("Invalid OTP");
        assertNull(shadowOf(otp).getNextStartedActivity());

        LoginActivity login = logInWith("9876543210", "wrong");
        waitForToast("Invalid mobile number or password");
        // With the correct password but the verified flag cleared on the server, login fails with
        // a different message, so verification is checked after the password.
        server.waker("1").put("verified", false);
        logInWith("9876543210", "secret1");
        waitForToast("Mobile number not verified");
        assertNull(shadowOf(login).getNextStartedActivity());
        // Neither refusal stores a session: the login flag stays "0" and no worker id is saved.
        assertEquals("0", prefs().getisLogin());
        assertNull(prefs().getDriverid());
    }

    @Test
    public void formChecksRunInOrderAndPostNothing() throws Exception {
        // Only the first failing check shows a toast: an empty first name wins over a bad email,
        // and a bad email wins over a short mobile number. These toasts appear at once, with no
        // waiting.
        fillSignUp("", "bad", "1");
        assertEquals("Fill First Name", ShadowToast.getTextOfLatestToast());
        fillSignUp("Asha", "bad@", "1");
        assertEquals("Invalid Email ID.", ShadowToast.getTextOfLatestToast());
        fillSignUp("Asha", "asha@example.com", "91234");
        assertEquals("Invalid Mobile Number", ShadowToast.getTextOfLatestToast());

        logInWith("", "");
        assertEquals("Fill Mobile Number", ShadowToast.getTextOfLatestToast());
        // Built without extras, so the OTP field is empty.
        OTPActivity otp = Robolectric.buildActivity(OTPActivity.class).setup().get();
        click(otp, R.id.btnVerify);
        assertEquals("Fill OTP", ShadowToast.getTextOfLatestToast());
        // Idling lets any queued request run; no worker "2" existing afterwards shows that no
        // sign-up reached the server.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(server.waker("2"));
    }

    @Test
    public void emailAndMobileRules() {
        assertTrue(AndyUtils.eMailValidation("ravi@example.com"));
        assertFalse(AndyUtils.eMailValidation("ravi@example"));
        assertFalse(AndyUtils.eMailValidation("ravi.example.com"));
        assertTrue(AndyUtils.mobNumberValidation("9876543210"));
        assertFalse(AndyUtils.mobNumberValidation("987654321"));
        assertFalse(AndyUtils.mobNumberValidation("98765432101"));
        assertFalse(AndyUtils.mobNumberValidation("98765abcde"));
    }
}
