package com.ap.gdpr.example;

import android.app.Activity;
import android.os.Bundle;

import com.ap.AirPush;
import com.ap.gdpr.AirpushGdpr;
import com.ap.gdpr.ApAgreement;
import com.ap.gdpr.android.ConsentBox;

/**
 * The library's example: an app's Activity that starts the GDPR process and asks for consent.
 */
public class ExampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app id is given before init and registration because the library's consent page URL
        // carries it ("appId=" in its query).
        AirPush.setAppId("example-app");
        AirpushGdpr.init(this);
        AirpushGdpr.registerAgreement(ApAgreement.getAgreement(this));

        // Network calls are not allowed on the main thread.
        new Thread() {
            @Override
            public void run() {
                AirpushGdpr.fetchRemoteStatuses();
                // The box is built on the UI thread, and only after the fetch has returned, so
                // consent types already decided on the service are no longer listed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ConsentBox consentBox = new ConsentBox(ExampleActivity.this);
                        consentBox.setEnableLaterButton(true);
                        consentBox.show();
                    }
                });
            }
        }.start();
    }
}
