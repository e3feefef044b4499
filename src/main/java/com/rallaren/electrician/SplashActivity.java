/*
 * Decides where the app opens: it reads the stored login flag through PreferenceHelper and starts
 * MainActivity when the flag is "1", otherwise LoginActivity, then closes itself.
 */
package com.rallaren.electrician;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.rallaren.utils.PreferenceHelper;

/**
 * The launcher: a logged-in worker goes to MainActivity, anyone else to LoginActivity.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceHelper preferenceHelper = new PreferenceHelper(this);
        // Only the exact string "1" counts as logged in; after logout the tests see "0" here.
        if (preferenceHelper.getisLogin().equals("1")) {
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
        } else {
            startActivity(new Intent(SplashActivity.this, LoginActivity.class));
        }
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return to it.
        finish();
    }
}
