package com.renritor.cloud.model;

/**
 * Base of cloud configurations: identifies the cloud it configures.
 */
public abstract class CPCloudConfiguration {
    private String cloudId;

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }
}
