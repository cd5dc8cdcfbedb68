/*
 * Runs the library's own agreement against a ConsentServiceStub over loopback HTTPS. One test
 * sends a decision and fetches it back after the device's stored data is cleared. The other makes
 * a decision while the service is down and expects it to be sent at the next start. setUp prepares
 * an EU device, and tearDown stops the service and clears com.ap.gdpr.host so no host leaks into
 * the next test. startApp acts as a new process, and awaitSent polls the flag the agreement stores
 * once its last decision is sent.
 */
package com.ap.gdpr;

import android.content.Context;
import android.content.SharedPreferences;

import com.ap.gdpr.android.SharedPreferencesCache;
import com.ap.gdpr.internal.GdprInternal;
import com.ap.gdpr.internal.IRegisteredConsentType;
import com.ap.gdpr.internal.ISdkAgreement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import consentservice.ConsentServiceStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The library's agreement against the consent service stand-in: decisions sent, statuses fetched.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentServiceTest {
    /**
     * One server object per test instance. start() replaces its HttpsServer, so stop() in tearDown
     * halts whichever server was started last.
     */
    private final ConsentServiceStub service = new ConsentServiceStub();
    private Context context;

    @Before
    public void setUp() {
        context = GdprTestSupport.prepareDevice("de");
    }

    @After
    public void tearDown() {
        service.stop();
        System.clearProperty("com.ap.gdpr.host");
    }

    @Test
    public void decisionReachesTheServiceAndIsFetchedBackAfterReinstall() throws Exception {
        System.setProperty("com.ap.gdpr.host", service.start());
        startApp();
        AirpushGdpr.setUserConsent(AirpushGdpr.getListOfConsentsForShowing().get(0), 1000L, true);
        // The send finishes later than setUserConsent returns, so the flag is awaited before the
        // stored data is cleared.
        awaitSent();

        // A reinstall loses what the device stored; the service still knows the decision.
        context.getSharedPreferences("gdpr_cache", Context.MODE_PRIVATE).edit().clear().commit();
        context.getSharedPreferences("agreements", Context.MODE_PRIVATE).edit().clear().commit();
        startApp();
        // With both stores cleared, the status is undefined until the fetch asks the service.
        assertEquals(GdprInternal.STATUS_UNDEFINED, status());
        AirpushGdpr.fetchRemoteStatuses();
        assertEquals(GdprInternal.STATUS_ACCEPTED, status());
    }

    @Test
    public void decisionMadeWhileServiceIsDownIsSentAtNextStart() throws Exception {
        // Nothing listens on the port of a stopped service.
        String downHost = service.start();
        service.stop();
        System.setProperty("com.ap.gdpr.host", downHost);
        // A GdprInternal built directly lets the fetch take a timeout, which the AirpushGdpr call
        // does not.
        GdprInternal gdpr = new GdprInternal(new SharedPreferencesCache(context));
        ISdkAgreement agreement = ApAgreement.getAgreement(context);
        gdpr.registerSdkAgreement(agreement);
        String consentTypeId = agreement.getConsentTypes()[0].getConsentTypeId();
        List<IRegisteredConsentType> shown = gdpr.getListForConsentBox();
        gdpr.setUserConsent(shown.get(0), 1000L, false);
        try {
            // With nothing on the port the fetch gets no answer, and the 500 ms limit ends it with
            // TimeoutException. The local decision stays DECLINED.
            gdpr.fetchRemoteStatuses(shown, 500, TimeUnit.MILLISECONDS);
            fail("a fetch without an answer ends in the timeout");
        } catch (TimeoutException expected) {
        }
        assertEquals(GdprInternal.STATUS_DECLINED, gdpr.getStatusForConsent(agreement.getSdkIdentifier(), consentTypeId).getStatus());

        // The service is back but never got the decision: its unknown answer leaves it undefined.
        System.setProperty("com.ap.gdpr.host", service.start());
        gdpr.fetchRemoteStatuses(shown, 5, TimeUnit.SECONDS);
        assertEquals(GdprInternal.STATUS_UNDEFINED, gdpr.getStatusForConsent(agreement.getSdkIdentifier(), consentTypeId).getStatus());

        // The new start is expected to send the stored decision that never reached the service,
        // after which the fetch reads DECLINED back from it.
        startApp();
        awaitSent();
        AirpushGdpr.fetchRemoteStatuses();
        assertEquals(GdprInternal.STATUS_DECLINED, status());
    }

    private void startApp() {
        GdprTestSupport.newStart();
        AirpushGdpr.init(context);
        AirpushGdpr.registerAgreement(ApAgreement.getAgreement(context));
    }

    private int status() {
        ISdkAgreement agreement = ApAgreement.getAgreement(context);
        return AirpushGdpr.getStatusForConsent(agreement.getSdkIdentifier(), agreement.getConsentTypes()[0].getConsentTypeId()).getStatus();
    }

    /** Waits until the agreement has marked its last decision as sent. */
    private void awaitSent() throws InterruptedException {
        SharedPreferences agreements = context.getSharedPreferences("agreements", Context.MODE_PRIVATE);
        // Up to 100 polls of 50 ms each, about five seconds, before the assert below fails.
        for (int i = 0; i < 100 && !agreements.getBoolean("agreement_server_state", false); i++) {
            Thread.sleep(50);
        }
        assertEquals(true, agreements.getBoolean("agreement_server_state", false));
    }
}
