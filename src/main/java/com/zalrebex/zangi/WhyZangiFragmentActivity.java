package com.zalrebex.zangi;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zalrebex.zangi.screens.settings.WhyZangiFragment;

/**
 * Full-screen host of the "why this app" tour (WhyZangiFragment); its close button finishes this
 * activity.
 */
public class WhyZangiFragmentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new WhyZangiFragment())
                    .commit();
        }
    }
}
