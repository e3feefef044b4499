/*
 * Builds SplashActivity through Robolectric's full setup lifecycle twice, once with no stored
 * login and once after logIn. Each instance goes to the inherited started helper, with
 * LoginActivity or MainActivity as the expected destination.
 */
package com.rallaren.electrician;

import com.rallaren.ApiTest;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The launcher routes by the stored login. */
public class SplashActivityTest extends ApiTest {

    @Test
    public void loggedOutGoesToLogin() throws Exception {
        started(Robolectric.buildActivity(SplashActivity.class).setup().get(), LoginActivity.class);
    }

    @Test
    public void loggedInGoesToMain() throws Exception {
        logIn();
        started(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
    }
}
