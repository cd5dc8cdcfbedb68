package com.ap.gdpr;

import com.ap.gdpr.internal.IAgreementConsentType;
import com.ap.gdpr.internal.IOnRemoteStatusListener;
import com.ap.gdpr.internal.ISdkAgreement;

import java.util.ArrayList;
import java.util.List;

/**
 * An agreement as another SDK writes it, with no remote service: it records the decisions it is
 * given, and keeps the listener of its last fetch for the test to answer.
 */
public final class RecordingAgreement implements ISdkAgreement {
    /**
     * The list is not synchronized; it is only read after the library's calls have returned.
     */
    public final List<String> decisions = new ArrayList<>();
    public volatile IOnRemoteStatusListener fetchListener;
    private final String sdkIdentifier;
    private final IAgreementConsentType[] consentTypes;

    public RecordingAgreement(String sdkIdentifier, String... consentTypeIds) {
        this.sdkIdentifier = sdkIdentifier;
        consentTypes = new IAgreementConsentType[consentTypeIds.length];
        for (int i = 0; i < consentTypeIds.length; i++) {
            // Robolectric's WebView loads nothing, so this URL needs no server behind it.
            consentTypes[i] = new AgreementConsentType(consentTypeIds[i], "http://127.0.0.1/" + consentTypeIds[i]);
        }
    }

    @Override
    public IAgreementConsentType[] getConsentTypes() {
        return consentTypes;
    }

    /** Records "type=agreed", with the status that the library holds for the type at that moment. */
    @Override
    public void setUserConsent(IAgreementConsentType consentType, long timestamp, boolean consentGiven) {
        // The status read here shows whether the library already held the decision when it told
        // the SDK.
        decisions.add(consentType.getConsentTypeId() + "=" + consentGiven + " status "
                + AirpushGdpr.getStatusForConsent(sdkIdentifier, consentType.getConsentTypeId()).getStatus());
    }

    @Override
    public String getSdkIdentifier() {
        return sdkIdentifier;
    }

    @Override
    public void fetchRemoteStatus(IAgreementConsentType consentType, IOnRemoteStatusListener listener) {
        // The listener is never answered here. The fetch waits until the test calls it, or until
        // its timeout. The field is volatile because it is set on the fetch thread and read on the
        // test thread.
        fetchListener = listener;
    }
}
