/*
 * One shared factory that wraps each configuration in a new AWSCloud, so only AWSCloud's static
 * SSO sessions outlive a call.
 */
package com.renritor.cloud.aws;

public class AWSCloudProvider {
    private static final AWSCloudProvider instance = new AWSCloudProvider();

    public static AWSCloudProvider getInstance() {
        return instance;
    }

    public AWSCloud createCloudFromConfiguration(AWSCloudConfiguration configuration) {
        return new AWSCloud(configuration);
    }
}
