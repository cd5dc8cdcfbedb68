/*
 * Runs ExampleActivity under Robolectric against a local ConsentServiceStub and acts as the user.
 * It waits for the consent dialog, marks each page as loaded and prints which native buttons show.
 * It then presses Agree and prints the status read back and whether the dialog closed. Apart from
 * the check that a dialog opens at all, results are printed, not asserted.
 */
package com.ap.gdpr.example;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;

import com.ap.gdpr.AirpushGdpr;
import com.ap.gdpr.ApAgreement;
import com.ap.gdpr.android.AgreementView;
import com.ap.gdpr.internal.ISdkAgreement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import consentservice.ConsentServiceStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the example with Robolectric as the Android host and the consent service stand-in from
 * stubs/, and answers its consent box as a user would. Run it with
 * {@code mvn -B test -Dtest=ExampleLauncher}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void launch() throws Exception {
        ConsentServiceStub service = new ConsentServiceStub();
        // The host:port is set before the activity is built, because ExampleActivity starts its
        // remote fetch from onCreate.
        System.setProperty("com.ap.gdpr.host", service.start());
        try {
            Context context = RuntimeEnvironment.getApplication();
            // What Robolectric's device lacks: an ANDROID_ID and a network in the EU.
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "3f9a61c0e2b84d57");
            shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("de");
            // setup() runs onCreate, which starts the thread that fetches remote statuses and then
            // posts the consent box to the main thread.
            Robolectric.buildActivity(ExampleActivity.class).setup();

            AlertDialog dialog = null;
            // Polls up to 200 times at 50 ms each, about ten seconds in all. The box appears only
            // after the example's thread finishes its fetch, and idle() is what runs the Runnable
            // that thread posted to the main looper.
            for (int i = 0; i < 200 && dialog == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                dialog = ShadowAlertDialog.getLatestAlertDialog();
            }
            if (dialog == null) {
                throw new AssertionError("the consent box did not open");
            }

            // Robolectric's WebView loads nothing: each consent page is told that it has loaded.
            AgreementView agreementView = (AgreementView) shadowOf(dialog).getView();
            for (int i = 0; i < agreementView.getChildCount(); i++) {
                WebView page = (WebView) agreementView.getChildAt(i);
                System.out.println("Consent shown: " + shadowOf(page).getLastLoadedUrl());
                shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
            }
            // Runs whatever the page callbacks posted, so the button visibility read below is up
            // to date.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Native buttons visible: Agree " + isVisible(dialog, DialogInterface.BUTTON_POSITIVE)
                    + ", Disagree " + isVisible(dialog, DialogInterface.BUTTON_NEGATIVE)
                    + ", Later " + isVisible(dialog, DialogInterface.BUTTON_NEUTRAL));

            System.out.println("Pressing Agree");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            // The library's agreement has one consent type, so one Agree is its only decision. Its
            // SDK identifier and first type id are the key the status is read under.
            ISdkAgreement agreement = ApAgreement.getAgreement(context);
            String consentTypeId = agreement.getConsentTypes()[0].getConsentTypeId();
            System.out.println("Status read back: "
                    + AirpushGdpr.getStatusForConsent(agreement.getSdkIdentifier(), consentTypeId).getStatus()
                    + " (1 accepted, 2 declined, 0 undefined)");
            System.out.println("Dialog closed: " + !dialog.isShowing());
        } finally {
            // Stops the server even when the run throws, which frees its port.
            service.stop();
        }
    }

    /**
     * INVISIBLE and GONE both count as hidden.
     */
    private static boolean isVisible(AlertDialog dialog, int which) {
        return dialog.getButton(which).getVisibility() == View.VISIBLE;
    }
}
