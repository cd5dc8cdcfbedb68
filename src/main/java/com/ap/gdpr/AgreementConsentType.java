package com.ap.gdpr;

import com.ap.gdpr.internal.IAgreementConsentType;

/**
 * This class is used for determine agree or disagree webpages for showing in {@link android.webkit.WebView}.
 */
public final class AgreementConsentType implements IAgreementConsentType {
    private String consentTypeId;
    private String url;

    /**
     * Holds one consent type id and the page URL shown for it. Neither value is checked or changed
     * after construction.
     */
    public AgreementConsentType(String consentTypeId, String url) {
        this.consentTypeId = consentTypeId;
        this.url = url;
    }

    @Override
    public String getConsentTypeId() {
        return consentTypeId;
    }

    @Override
    public String getUrl() {
        return url;
    }
}
