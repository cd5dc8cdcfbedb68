/*
 * Checks the static AirpushGdpr facade under Robolectric. It covers which consents are listed for
 * showing on EU and non-EU devices, and the order in which a decision reaches the library and the
 * SDK. It also covers registering again, unregistering, restoring stored statuses at a new start,
 * and a remote status that arrives after the user's decision. Each test begins with
 * GdprTestSupport.prepareDevice, which resets the static instances so nothing carries over from an
 * earlier test. newStart repeats that reset to act as a new process while SharedPreferences stay.
 * RecordingAgreement plays an SDK with no remote service and records what it is told.
 */
package com.ap.gdpr;

import android.content.Context;

import com.ap.gdpr.android.SharedPreferencesCache;
import com.ap.gdpr.internal.GdprInternal;
import com.ap.gdpr.internal.IConsentTypeStatus;
import com.ap.gdpr.internal.IRegisteredConsentType;
import com.ap.gdpr.internal.ISdkAgreement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AirpushGdprTest {

    @Test
    public void euDeviceListsOnlyUndecidedConsents() {
        Context context = GdprTestSupport.prepareDevice("de");
        AirpushGdpr.init(context);
        // The returned array has one status per consent type of the library's own agreement, here
        // exactly one.
        IConsentTypeStatus[] statuses = AirpushGdpr.registerAgreement(ApAgreement.getAgreement(context));
        RecordingAgreement sdk = new RecordingAgreement("sdk", "ads", "analytics");
        AirpushGdpr.registerAgreement(sdk);

        assertEquals(1, statuses.length);
        assertEquals(GdprInternal.STATUS_UNDEFINED, statuses[0].getStatus());
        assertTrue(statuses[0].getConsentType().getUrl().startsWith("https://"));
        assertTrue(statuses[0].getConsentType().getUrl().contains("appId=test-app"));
        List<IRegisteredConsentType> shown = AirpushGdpr.getListOfConsentsForShowing();
        // Three entries: the library's one type plus the sdk's two, all undecided on an EU device.
        assertEquals(3, shown.size());

        // Index 1 is the sdk's ads type, because the library's agreement was registered first.
        AirpushGdpr.setUserConsent(shown.get(1), 1000L, true);

        // The SDK is told last, when the library already holds the new status.
        assertEquals("[ads=true status 1]", sdk.decisions.toString());
        assertEquals(GdprInternal.STATUS_ACCEPTED, AirpushGdpr.getStatusForConsent("sdk", "ads").getStatus());
        // One of the three is now decided, which leaves two to show: decided consents drop out of
        // the list.
        assertEquals(2, AirpushGdpr.getListOfConsentsForShowing().size());
    }

    @Test
    public void deviceOutsideEuListsNothing() {
        // A US network country lists nothing, even though a consent type is registered.
        AirpushGdpr.init(GdprTestSupport.prepareDevice("us"));
        AirpushGdpr.registerAgreement(new RecordingAgreement("sdk", "ads"));

        assertTrue(AirpushGdpr.getListOfConsentsForShowing().isEmpty());
    }

    @Test
    public void storedCountryStateIsNotDetectedAgain() {
        Context context = GdprTestSupport.prepareDevice("fr");
        AirpushGdpr.init(context);
        // This switches the network to "us" and resets the statics but keeps SharedPreferences.
        // The country state stored at the first init is read back, so the device still counts as
        // in the EU.
        GdprTestSupport.prepareDevice("us");
        AirpushGdpr.init(context);
        AirpushGdpr.registerAgreement(new RecordingAgreement("sdk", "ads"));

        assertEquals(1, AirpushGdpr.getListOfConsentsForShowing().size());
    }

    @Test
    public void registeringAgainSkipsKnownTypesAndNewStartRestoresStoredStatus() {
        Context context = GdprTestSupport.prepareDevice("de");
        AirpushGdpr.init(context);
        AirpushGdpr.registerAgreement(new RecordingAgreement("sdk", "ads"));
        // Declining the only listed consent stores STATUS_DECLINED for sdk/ads.
        AirpushGdpr.setUserConsent(AirpushGdpr.getListOfConsentsForShowing().get(0), 1000L, false);

        // Same SDK id and consent type id: only the new type is registered.
        IConsentTypeStatus[] again = AirpushGdpr.registerAgreement(new RecordingAgreement("sdk", "ads", "analytics"));
        assertEquals(1, again.length);
        assertEquals("analytics", again[0].getConsentType().getConsentTypeId());

        // newStart drops the in-memory instances but not SharedPreferences. The declined ads
        // status therefore comes back from storage, while the never-decided analytics stays
        // undefined.
        GdprTestSupport.newStart();
        AirpushGdpr.init(context);
        IConsentTypeStatus[] restored = AirpushGdpr.registerAgreement(new RecordingAgreement("sdk", "ads", "analytics"));
        assertArrayEquals(new int[] {GdprInternal.STATUS_DECLINED, GdprInternal.STATUS_UNDEFINED},
                new int[] {restored[0].getStatus(), restored[1].getStatus()});
    }

    @Test
    public void unregisteringDropsOnlyThatAgreementsStatuses() {
        Context context = GdprTestSupport.prepareDevice("de");
        AirpushGdpr.init(context);
        ISdkAgreement library = ApAgreement.getAgreement(context);
        AirpushGdpr.registerAgreement(library);
        AirpushGdpr.registerAgreement(new RecordingAgreement("sdk", "ads", "analytics"));

        // Only the SDK identifier counts for unregistering: this agreement has no consent types,
        // yet both stored types of "sdk" are dropped.
        AirpushGdpr.unregisterAgreement(new RecordingAgreement("sdk"));

        assertNull(AirpushGdpr.getStatusForConsent("sdk", "ads"));
        assertNull(AirpushGdpr.getStatusForConsent("sdk", "analytics"));
        String typeId = library.getConsentTypes()[0].getConsentTypeId();
        assertEquals(GdprInternal.STATUS_UNDEFINED, AirpushGdpr.getStatusForConsent(library.getSdkIdentifier(), typeId).getStatus());
        // What remains listed is the library's own undecided type.
        assertEquals(1, AirpushGdpr.getListOfConsentsForShowing().size());
    }

    @Test
    public void remoteStatusArrivingAfterTheUsersDecisionLeavesTheDecision() throws Exception {
        Context context = GdprTestSupport.prepareDevice("de");
        AirpushGdpr.init(context);
        RecordingAgreement sdk = new RecordingAgreement("sdk", "ads");
        AirpushGdpr.registerAgreement(sdk);
        // The fetch runs on its own thread because it does not return until the agreement answers.
        // RecordingAgreement only keeps the listener and never answers on its own.
        Thread fetch = new Thread() {
            @Override
            public void run() {
                AirpushGdpr.fetchRemoteStatuses();
            }
        };
        fetch.start();
        // Waits up to about one second, in 10 ms steps, for the library to ask the agreement. If
        // it never asks, fetchListener stays null and the answer below fails with a
        // NullPointerException.
        for (int i = 0; i < 100 && sdk.fetchListener == null; i++) {
            Thread.sleep(10);
        }
        AirpushGdpr.setUserConsent(AirpushGdpr.getListOfConsentsForShowing().get(0), 1000L, true);
        // The remote DECLINED arrives after the user accepted. The asserts expect ACCEPTED to
        // stay, both in memory and after a new start.
        sdk.fetchListener.onStatusUpdated(GdprInternal.STATUS_DECLINED);
        fetch.join();

        assertEquals(GdprInternal.STATUS_ACCEPTED, AirpushGdpr.getStatusForConsent("sdk", "ads").getStatus());
        GdprTestSupport.newStart();
        AirpushGdpr.init(context);
        assertEquals(GdprInternal.STATUS_ACCEPTED, AirpushGdpr.registerAgreement(new RecordingAgreement("sdk", "ads"))[0].getStatus());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void emptyGdprInternalKeepsTheFirstCacheItIsGiven() {
        Context context = GdprTestSupport.prepareDevice("de");
        GdprInternal gdpr = new GdprInternal();
        gdpr.setConsentTypeStatusCache(new SharedPreferencesCache(context));
        // The null given second is expected to be ignored: with the first cache kept, registering
        // works and one consent is listed.
        gdpr.setConsentTypeStatusCache(null);
        gdpr.registerSdkAgreement(new RecordingAgreement("sdk", "ads"));

        assertEquals(1, gdpr.getListForConsentBox().size());
    }
}
