package com.rallaren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.rallaren.stub.ApiServer;
import com.rallaren.utils.PreferenceHelper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Runs the app against the one API stand-in of this JVM, reset to its seed before each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class ApiTest {
    protected static final ApiServer server;

    static {
        try {
            server = ApiServer.start();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        // Before any app class loads: ConstantVariable builds its URLs once.
        System.setProperty("waker.host", server.base);
    }

    @Before
    public void resetServer() throws Exception {
        server.reset();
    }

    protected static PreferenceHelper prefs() {
        return new PreferenceHelper(RuntimeEnvironment.getApplication());
    }

    /** Stores the seed's verified worker as logged in, as LoginActivity does. */
    protected static void logIn() {
        prefs().createWakerInfo("1", "Ravi Kumar", "9876543210", server.base + "picture.png", "ravi@example.com", "1");
    }

    /** Idles the main looper, moving its clock, until done holds; at most 10 s. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    protected static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The next activity that activity started, waiting for it; checks its class. */
    protected static Intent started(Activity activity, Class<?> expected) throws InterruptedException {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }
}
