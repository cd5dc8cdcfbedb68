/*
 * Persists consent statuses and the user's EU or non-EU region in the app-private "gdpr_cache"
 * SharedPreferences file, serving as the cache that GdprInternal reads on registration and writes
 * on each consent change. Each status is an int stored under a key built from the SDK identifier
 * and the consent type id. The region is one int under a fixed key, filled asynchronously by a
 * location lookup whenever it is still undefined.
 */
package com.ap.gdpr.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.ap.gdpr.internal.ConsentTypeStatus;
import com.ap.gdpr.internal.IAgreementConsentType;
import com.ap.gdpr.internal.IConsentTypeStatus;
import com.ap.gdpr.internal.IConsentTypeStatusCache;
import com.ap.gdpr.internal.ISdkAgreement;

import static com.ap.gdpr.internal.GdprInternal.COUNTRY_EU;
import static com.ap.gdpr.internal.GdprInternal.COUNTRY_NON_EU;
import static com.ap.gdpr.internal.GdprInternal.COUNTRY_UNDEFINED;
import static com.ap.gdpr.internal.GdprInternal.STATUS_UNDEFINED;

public class SharedPreferencesCache implements IConsentTypeStatusCache {

    private final String COUNTRY_CODE_KEY = "c_code";
    private final SharedPreferences sharedPreferences;

    public SharedPreferencesCache(Context context) {
        sharedPreferences = context.getSharedPreferences("gdpr_cache", Context.MODE_PRIVATE);
        // A missing key reads as COUNTRY_UNDEFINED. The lookup therefore runs on first use, and
        // again on each later construction until a result has been stored.
        int status = sharedPreferences.getInt(COUNTRY_CODE_KEY, COUNTRY_UNDEFINED);
        if(COUNTRY_UNDEFINED == status) {
            // detect whether the user is located in the EU
            GeoHelper.fetchLocation(context, new GeoHelper.ICountryDetect() {
                @Override
                public void locationDetected(boolean hasEuLocation) {
                    if(hasEuLocation) {
                        setShouldShowConsentBox(COUNTRY_EU);
                    } else {
                        setShouldShowConsentBox(COUNTRY_NON_EU);
                    }
                }
            });
        }
    }

    @Override
    public void putConsentTypeStatus(ISdkAgreement agreement, IConsentTypeStatus status) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following get already sees the new value.
        sharedPreferences.edit().putInt(getIdentifier(agreement, status.getConsentType()), status.getStatus()).apply();
    }

    @Override
    public IConsentTypeStatus getConsentTypeStatus(ISdkAgreement agreement, IAgreementConsentType consentType) {
        // A key that was never written reads as STATUS_UNDEFINED, so an unknown consent counts as
        // undecided and this never returns null.
        int status = sharedPreferences.getInt(getIdentifier(agreement, consentType), STATUS_UNDEFINED);
        return new ConsentTypeStatus(consentType, status);
    }

    @Override
    public boolean shouldShowConsentBox() {
        int status = sharedPreferences.getInt(COUNTRY_CODE_KEY, COUNTRY_UNDEFINED);
        // Only a stored EU result (5) gives true. Both undefined (4) and non-EU (6) give false, so
        // no box is shown until the lookup has reported EU.
        return COUNTRY_EU == status;
    }

    @Override
    public void setShouldShowConsentBox(int countryState) {
        sharedPreferences.edit().putInt(COUNTRY_CODE_KEY, countryState).apply();
    }

    private String getIdentifier(ISdkAgreement agreement, IAgreementConsentType consentType) {
        // For SDK "ads" and consent type "tracking", the key is "ads-tracking".
        return agreement.getSdkIdentifier() + "-" + consentType.getConsentTypeId();
    }

}
