/*
 * Secrets Manager settings: primary region, encryption key, resource policy, and prefixes for
 * private and role secrets, all nullable strings. DEFAULT_CONFIGURATION is one shared instance
 * with only its primary region set.
 */
package com.renritor.cloud.aws;

import software.amazon.awssdk.regions.Region;

/**
 * Where and how secrets are kept in AWS Secrets Manager.
 */
public class AWSSecretManagerConfiguration {
    /**
     * Shared and mutable: a setter called on it changes what every reader of DEFAULT_CONFIGURATION
     * sees. The static block below sets its primary region to us-east-1 when the class loads, and
     * its other fields stay null.
     */
    public static final AWSSecretManagerConfiguration DEFAULT_CONFIGURATION = new AWSSecretManagerConfiguration();

    static {
        DEFAULT_CONFIGURATION.setPrimaryRegion(Region.US_EAST_1.id());
    }

    private String primaryRegion;
    private String encryptionKey;
    private String resourcePolicy;
    private String privateSecretPrefix;
    private String roleSecretPrefix;

    public String getPrimaryRegion() {
        return primaryRegion;
    }

    public void setPrimaryRegion(String primaryRegion) {
        this.primaryRegion = primaryRegion;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    public String getResourcePolicy() {
        return resourcePolicy;
    }

    public void setResourcePolicy(String resourcePolicy) {
        this.resourcePolicy = resourcePolicy;
    }

    public String getPrivateSecretPrefix() {
        return privateSecretPrefix;
    }

    public void setPrivateSecretPrefix(String privateSecretPrefix) {
        this.privateSecretPrefix = privateSecretPrefix;
    }

    public String getRoleSecretPrefix() {
        return roleSecretPrefix;
    }

    public void setRoleSecretPrefix(String roleSecretPrefix) {
        this.roleSecretPrefix = roleSecretPrefix;
    }
}
