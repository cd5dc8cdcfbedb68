package com.ap.gdpr.android;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Decides whether the device is located in a country where GDPR applies (the EU member states
 * and the other EEA countries).
 */
public final class GeoHelper {

    /**
     * These are upper-case two-letter ISO 3166 codes. The lookup upper-cases the detected code to
     * match, since Android reports them in lower case ("de").
     */
    private static final Set<String> EEA_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO"));

    /**
     * Callback for the result of the country detection.
     */
    public interface ICountryDetect {
        void locationDetected(boolean hasEuLocation);
    }

    /**
     * Detects the country from the mobile network, else from the SIM card, else from the
     * default locale, and tells the listener whether it is one where GDPR applies.
     *
     * @param context Any of Android context
     * @param listener receives the answer
     */
    public static void fetchLocation(Context context, ICountryDetect listener) {
        String country = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getSystemService can give null where there is no telephony; the default locale then
        // decides.
        if (telephonyManager != null) {
            country = telephonyManager.getNetworkCountryIso();
            if (isEmpty(country)) {
                country = telephonyManager.getSimCountryIso();
            }
        }
        if (isEmpty(country)) {
            // A locale without a country gives "", which matches no entry, so the answer is false.
            country = Locale.getDefault().getCountry();
        }
        // The listener is called on the caller's thread, before fetchLocation returns.
        listener.locationDetected(EEA_COUNTRIES.contains(country.toUpperCase(Locale.US)));
    }

    private static boolean isEmpty(String country) {
        // An empty code counts as absent, so it falls through to the SIM and then to the locale.
        return country == null || country.length() == 0;
    }
}
