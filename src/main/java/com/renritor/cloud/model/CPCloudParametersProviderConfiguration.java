package com.renritor.cloud.model;

/**
 * Settings of a parameters provider that reads from one configured cloud.
 */
public abstract class CPCloudParametersProviderConfiguration {
    private final String providerId;
    private String cloudId;

    protected CPCloudParametersProviderConfiguration(String providerId) {
        this.providerId = providerId;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }
}
