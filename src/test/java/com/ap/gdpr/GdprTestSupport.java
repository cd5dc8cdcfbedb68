package com.ap.gdpr;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ap.AirPush;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Gives each test a device as the library finds it on a new start of the app.
 */
public final class GdprTestSupport {

    /**
     * Gives the device an ANDROID_ID and a network country, gives the app id, and drops the
     * library's static instances, which would otherwise live on from an earlier test.
     */
    public static Context prepareDevice(String networkCountryIso) {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric's device has no ANDROID_ID, so a fixed one is given, the same in every test
        // and across new starts.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5d1e2a7b9c3f4e60");
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(networkCountryIso);
        // The app id is set before any agreement is registered, since the consent page URL carries
        // it.
        AirPush.setAppId("test-app");
        newStart();
        return context;
    }

    /** Drops the static instances, as when the app process starts again. */
    public static void newStart() {
        // These names must match the private static fields; if a field is renamed, setStatic
        // throws AssertionError.
        setStatic(AirpushGdpr.class, "gdprInternal", null);
        setStatic(ApAgreement.class, "agreement", null);
    }

    public static void setStatic(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
