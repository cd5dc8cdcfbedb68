/*
 * Holds one consent type with its int status. Fields are set only in the constructor, so
 * GdprInternal replaces whole objects to change a status.
 */
package com.ap.gdpr.internal;

public final class ConsentTypeStatus implements IConsentTypeStatus {

    private IAgreementConsentType consentType;
    private int status;

    public ConsentTypeStatus(IAgreementConsentType consentType, int status) {
        this.consentType = consentType;
        this.status = status;
    }

    @Override
    public IAgreementConsentType getConsentType() {
        return consentType;
    }

    @Override
    public int getStatus() {
        return status;
    }

}
