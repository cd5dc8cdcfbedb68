package com.ap.gdpr;

import android.content.Context;

import com.ap.gdpr.android.SharedPreferencesCache;
import com.ap.gdpr.internal.GdprInternal;
import com.ap.gdpr.internal.IConsentTypeStatus;
import com.ap.gdpr.internal.IRegisteredConsentType;
import com.ap.gdpr.internal.ISdkAgreement;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This class is used for control GDPR process.
 */
public final class AirpushGdpr {
    /**
     * One instance per process. It is built by the first init call and never replaced.
     */
    private static GdprInternal gdprInternal;

    /**
     * This method used for initializing internal over agreements actions.
     *
     * @param context Any of Android context, i.e. {@link android.app.Activity} or {@link android.app.Service}
     */
    public static void init(Context context) {
        // Only the first call builds the instance, so a context passed to a later init is ignored.
        if (gdprInternal == null) {
            gdprInternal = makeGdprInstance(context);
        }
    }

    /**
     * Method returns the consents of registered agreements which should be shown to the user.
     *
     * @return list of consents which user must agree or disagree.
     */
    public static List<IRegisteredConsentType> getListOfConsentsForShowing() {
        return getGdprInternalInstance().getListForConsentBox();
    }

    /**
     * Stores the user's agreement status for the given consent type.
     *
     * @param consentType the registered consent type on which there is a user agreement or disagreement.
     * @param timestamp the absolute moment when user changed his consent.
     * @param agree true stand for agree, false stand for disagree.
     */
    public static void setUserConsent(IRegisteredConsentType consentType, long timestamp, boolean agree) {
        getGdprInternalInstance().setUserConsent(consentType, timestamp, agree);
    }

    /**
     * By the method the sdk agreement consent types will be registered.
     *
     * @param agreement - concrete instance of sdk agreement which must be registered
     * @return array of consent type statuses, based on your sdk data.
     */
    public static IConsentTypeStatus[] registerAgreement(ISdkAgreement agreement) {
        return getGdprInternalInstance().registerSdkAgreement(agreement);
    }

    /**
     * The method will remove the agreement and its consent types from registered agreements.
     *
     * @param agreement - concrete instance of sdk agreement which must be unregistered
     */
    public static void unregisterAgreement(ISdkAgreement agreement) {
        getGdprInternalInstance().unregisterSdkAgreement(agreement);
    }

    /**
     * The method refetches statuses from the server, waiting at most 5 seconds.
     */
    public static void fetchRemoteStatuses() {
        try {
            // A timeout is swallowed, so callers cannot tell whether statuses were refreshed
            // within the 5 seconds.
            getGdprInternalInstance().fetchRemoteStatuses(5, TimeUnit.SECONDS);
        } catch (TimeoutException ignored) {
        }
    }

    /**
     * The method will return stored status for sdk agreement consent by its identifiers.
     *
     * @param ownerAgreementId Your identifier, which you have returned in your method getSdkIdentifier.
     * @param consentTypeId Your consent id, which you have returned in your implemented method getConsentTypes.
     *
     * @return stored status of the consent type
     */
    public static IConsentTypeStatus getStatusForConsent(String ownerAgreementId, String consentTypeId) {
        return getGdprInternalInstance().getStatusForConsent(ownerAgreementId, consentTypeId);
    }

    private static GdprInternal getGdprInternalInstance() {
        // Every public method except init goes through here, so calling any of them before init
        // throws NullPointerException with this message.
        if(gdprInternal == null) {
            throw new NullPointerException("Airpush GDPR class hasn't initialized yet. Call "
                    + AirpushGdpr.class.getCanonicalName() + ".init(context) method first");
        }
        return gdprInternal;
    }

    private static GdprInternal makeGdprInstance(Context context) {
        // Internal state is kept in SharedPreferences reached through the given context.
        return new GdprInternal(new SharedPreferencesCache(context));
    }
}
