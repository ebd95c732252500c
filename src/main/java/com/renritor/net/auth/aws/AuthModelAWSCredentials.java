/*
 * Mutable holder for one AWS identity: authType chooses whether the access key pair or the four
 * SSO fields apply, while all six string fields are kept whatever the type. The string fields
 * start null, and setters store values as given without checks.
 */
package com.renritor.net.auth.aws;

/**
 * The credentials of one AWS identity: access keys, or an SSO account role.
 */
public class AuthModelAWSCredentials {
    /**
     * Ordinals matter: AuthModelAWSConfigurator uses them as combo indexes, so ACCESS_KEYS must
     * stay 0 and SSO 1 to match its titles.
     */
    public enum AuthType {
        ACCESS_KEYS,
        SSO
    }

    /**
     * A new object counts as access-key credentials until the type is set otherwise.
     */
    private AuthType authType = AuthType.ACCESS_KEYS;
    private String accessKeyId;
    private String secretAccessKey;
    private String ssoStartUrl;
    private String ssoRegion;
    private String ssoAccountId;
    private String ssoRoleName;

    public AuthType getAuthType() {
        return authType;
    }

    public void setAuthType(AuthType authType) {
        this.authType = authType;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    public void setSecretAccessKey(String secretAccessKey) {
        this.secretAccessKey = secretAccessKey;
    }

    public String getSsoStartUrl() {
        return ssoStartUrl;
    }

    public void setSsoStartUrl(String ssoStartUrl) {
        this.ssoStartUrl = ssoStartUrl;
    }

    public String getSsoRegion() {
        return ssoRegion;
    }

    public void setSsoRegion(String ssoRegion) {
        this.ssoRegion = ssoRegion;
    }

    public String getSsoAccountId() {
        return ssoAccountId;
    }

    public void setSsoAccountId(String ssoAccountId) {
        this.ssoAccountId = ssoAccountId;
    }

    public String getSsoRoleName() {
        return ssoRoleName;
    }

    public void setSsoRoleName(String ssoRoleName) {
        this.ssoRoleName = ssoRoleName;
    }
}
