/*
 * Drives ConsentBox and AgreementView under Robolectric with a RecordingAgreement that has two
 * consent types, ads and analytics, one WebView page each. Robolectric's WebView loads nothing, so
 * helpers stand in for the page: finishLoading calls each page's onPageFinished, callPage invokes
 * the page's GdprSdk interface by reflection, and click presses a dialog button. Each helper idles
 * the main looper afterwards, so posted work runs before the asserts. setUp gives an EU device,
 * resets ConsentBox's static retryHit and builds a fresh Activity for every test.
 */
package com.ap.gdpr.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.ap.gdpr.AirpushGdpr;
import com.ap.gdpr.GdprTestSupport;
import com.ap.gdpr.RecordingAgreement;
import com.ap.gdpr.internal.GdprInternal;
import com.ap.gdpr.internal.IRegisteredConsentType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConsentBoxTest {
    private Activity activity;
    private RecordingAgreement sdk;

    @Before
    public void setUp() {
        AirpushGdpr.init(GdprTestSupport.prepareDevice("de"));
        // retryHit is static, so without this reset its value from an earlier test would carry
        // into this one.
        GdprTestSupport.setStatic(ConsentBox.class, "retryHit", false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Two consent types give two pages: index 0 is ads and index 1 is analytics.
        sdk = new RecordingAgreement("sdk", "ads", "analytics");
    }

    @Test
    public void agreeAndDisagreeRecordTheDecisionsAndTheLastPageClosesTheDialog() {
        AirpushGdpr.registerAgreement(sdk);
        ConsentBox consentBox = new ConsentBox(activity);
        consentBox.setAgreeButtonText("Yes");
        final List<String> events = new ArrayList<>();
        consentBox.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                events.add("shown");
            }
        });
        consentBox.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                events.add("dismissed");
            }
        });
        AlertDialog dialog = show(consentBox);
        AgreementView agreementView = (AgreementView) shadowOf(dialog).getView();
        // Visibility is checked only after loading. Agree and Disagree show, and Later is hidden
        // because setEnableLaterButton was not called.
        finishLoading(agreementView);

        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertVisible(dialog, true, true, false);
        assertEquals(View.VISIBLE, agreementView.getChildAt(0).getVisibility());

        // Agree answers ads on the first page and moves on to the analytics page.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The first page loading again leaves the user on the second.
        finishLoading(agreementView);
        assertEquals(View.GONE, agreementView.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, agreementView.getChildAt(1).getVisibility());
        assertTrue(dialog.isShowing());

        // Disagree on the last page records analytics as declined and closes the dialog. The
        // listeners set before show see exactly one show and one dismiss.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(GdprInternal.STATUS_ACCEPTED, AirpushGdpr.getStatusForConsent("sdk", "ads").getStatus());
        assertEquals(GdprInternal.STATUS_DECLINED, AirpushGdpr.getStatusForConsent("sdk", "analytics").getStatus());
        assertFalse(dialog.isShowing());
        assertEquals("[shown, dismissed]", events.toString());
    }

    @Test
    public void pagesHideNativeButtonsAndLaterRecordsNothing() throws Exception {
        AirpushGdpr.registerAgreement(sdk);
        ConsentBox consentBox = new ConsentBox(activity);
        consentBox.setEnableLaterButton(true);
        AlertDialog dialog = show(consentBox);
        AgreementView agreementView = (AgreementView) shadowOf(dialog).getView();
        // Page 0 hides Agree, and page 1 hides Disagree and Later. Each page's request applies
        // while that page is current, as the visibility asserts before and after Later show.
        callPage(agreementView, 0, "hideAgreeNativeButton");
        callPage(agreementView, 1, "hideDisagreeNativeButton");
        callPage(agreementView, 1, "hideLaterNativeButton");
        finishLoading(agreementView);

        assertVisible(dialog, false, true, true);
        // Later moves to the second page without recording any decision for ads.
        click(dialog, DialogInterface.BUTTON_NEUTRAL);

        assertVisible(dialog, true, false, false);
        assertTrue(sdk.decisions.isEmpty());
        assertEquals(GdprInternal.STATUS_UNDEFINED, AirpushGdpr.getStatusForConsent("sdk", "ads").getStatus());
    }

    @Test
    public void withNothingToShowNoDialogOpensUntilTheLookFiveSecondsLater() {
        // Nothing is registered yet, so show opens no dialog. The asserts expect a second look
        // about five seconds later to find the consents registered in between.
        new ConsentBox(activity).show();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        AirpushGdpr.registerAgreement(sdk);
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void theLookFiveSecondsLaterOpensNothingOnAFinishedActivity() {
        new ConsentBox(activity).show();
        AirpushGdpr.registerAgreement(sdk);
        // With the Activity finished before the five seconds pass, the delayed look is expected to
        // open no dialog.
        activity.finish();
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test(expected = IllegalArgumentException.class)
    public void nullButtonTextIsRefused() {
        // A null button text is expected to throw IllegalArgumentException at once rather than
        // when the dialog is built.
        new ConsentBox(activity).setLaterButtonText(null);
    }

    @Test
    public void agreementViewInOwnUiReportsToItsListeners() {
        AirpushGdpr.registerAgreement(sdk);
        List<IRegisteredConsentType> consents = AirpushGdpr.getListOfConsentsForShowing();
        // The view sits in the Activity without a dialog, so its listeners are its only output.
        AgreementView agreementView = new AgreementView(activity, consents);
        activity.setContentView(agreementView);
        final List<String> events = new ArrayList<>();
        agreementView.setOnConsentListener(new AgreementView.OnConsentListener() {
            @Override
            public void onAgree(IRegisteredConsentType registeredConsentType) {
                events.add("agree " + registeredConsentType.getConsentType().getConsentTypeId());
            }

            @Override
            public void onDisagree(IRegisteredConsentType registeredConsentType) {
                events.add("disagree " + registeredConsentType.getConsentType().getConsentTypeId());
            }

            @Override
            public void onLater(IRegisteredConsentType registeredConsentType) {
                events.add("later " + registeredConsentType.getConsentType().getConsentTypeId());
            }
        });
        agreementView.setOnNativeButtonVisibilityChangeListener(new AgreementView.OnNativeButtonVisibilityChangeListener() {
            @Override
            public void onChangeAgreeButtonVisibility(boolean visible) {
                events.add("agree button " + visible);
            }

            @Override
            public void onChangeDisagreeButtonVisibility(boolean visible) {
            }

            @Override
            public void onChangeLaterButtonVisibility(boolean visible) {
            }

            @Override
            public void onChangeTitle(String title) {
            }
        });
        agreementView.setOnCloseWindowListener(new AgreementView.OnCloseWindowListener() {
            @Override
            public void onClose() {
                events.add("close");
            }
        });

        // Before the first page has loaded there is no page to answer.
        agreementView.agree();
        // Loading reports the first page's Agree button as visible once, giving "agree button
        // true".
        finishLoading(agreementView);
        // Later on ads gives "later ads" and moves to the analytics page, whose Agree visibility
        // is reported again.
        agreementView.later();
        shadowOf(Looper.getMainLooper()).idle();
        // Disagree on the last page gives "disagree analytics" and a close of its own. The
        // explicit close() below adds the second close.
        agreementView.disagree();
        shadowOf(Looper.getMainLooper()).idle();
        agreementView.close();

        assertEquals("[agree button true, later ads, agree button true, disagree analytics, close, close]", events.toString());
    }

    /**
     * show() posts its work, so the looper is idled before the latest dialog is looked up. A
     * missing dialog fails here.
     */
    private static AlertDialog show(ConsentBox consentBox) {
        consentBox.show();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /** Robolectric's WebView loads nothing: each page is told that it has finished loading. */
    private static void finishLoading(AgreementView agreementView) {
        // The pages are the AgreementView's children, in consent order.
        for (int i = 0; i < agreementView.getChildCount(); i++) {
            WebView page = (WebView) agreementView.getChildAt(i);
            shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls the page's JavaScript interface as its script would. */
    private static void callPage(AgreementView agreementView, int page, String method) throws Exception {
        // setAccessible lets the invoke through even when the interface object's class is not
        // public.
        Object gdprSdk = shadowOf((WebView) agreementView.getChildAt(page)).getJavascriptInterface("GdprSdk");
        Method call = gdprSdk.getClass().getMethod(method);
        call.setAccessible(true);
        call.invoke(gdprSdk);
    }

    private static void click(AlertDialog dialog, int which) {
        // performClick runs the button's handler, and the idle runs what that handler posted, such
        // as dismissing the dialog.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertVisible(AlertDialog dialog, boolean agree, boolean disagree, boolean later) {
        // All three visibilities are compared as one string, so a failure shows every button's
        // state at once, in the order agree, disagree, later.
        assertEquals("agree, disagree, later",
                agree + ", " + disagree + ", " + later,
                (dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE) + ", "
                        + (dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE) + ", "
                        + (dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility() == View.VISIBLE));
    }
}
