package com.zalrebex.zangi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.zalrebex.zangi.screens.settings.CreditWebViewFragment;

/**
 * Buying credit: hosts the credit page (CreditWebViewFragment), where the purchase goes through
 * the credit host. Back steps through the page's history before leaving.
 */
public class BuyCreditActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new CreditWebViewFragment())
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment instanceof CreditWebViewFragment) {
            ((CreditWebViewFragment) fragment).onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
