package com.renritor.cloud.aws.parameters;

import com.renritor.cloud.model.CPCloudParametersProviderConfiguration;

/**
 * An AWS parameters provider: the cloud it reads from and the region it reads in.
 */
public class AWSCloudParametersProviderConfiguration extends CPCloudParametersProviderConfiguration {
    private String region;

    public AWSCloudParametersProviderConfiguration(String providerId) {
        super(providerId);
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
