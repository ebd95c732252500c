/*
 * Copies one AuthModelAWSCredentials to and from a string map under fixed aws.* keys, so editors
 * that handle only string properties can work on credentials. saveCredentialsToMap writes all
 * seven keys, including the fields of the auth type that is not chosen. loadCredentialsFromMap
 * reads the same keys back, so a map filled by the first can be read by the second.
 */
package com.renritor.net.auth.aws;

import java.util.Map;

import org.jkiss.utils.CommonUtils;

/**
 * AWS auth model: moves credentials through the string properties that auth controls edit.
 */
public abstract class AuthModelAWSAbstract {
    public static final String PROP_AUTH_TYPE = "aws.authType";
    public static final String PROP_ACCESS_KEY_ID = "aws.accessKeyId";
    public static final String PROP_SECRET_ACCESS_KEY = "aws.secretAccessKey";
    public static final String PROP_SSO_START_URL = "aws.sso.startUrl";
    public static final String PROP_SSO_REGION = "aws.sso.region";
    public static final String PROP_SSO_ACCOUNT_ID = "aws.sso.accountId";
    public static final String PROP_SSO_ROLE_NAME = "aws.sso.roleName";

    public static void saveCredentialsToMap(AuthModelAWSCredentials credentials, Map<String, String> properties) {
        // Stored by enum name, the form that valueOf in loadCredentialsFromMap parses back.
        properties.put(PROP_AUTH_TYPE, credentials.getAuthType().name());
        properties.put(PROP_ACCESS_KEY_ID, credentials.getAccessKeyId());
        properties.put(PROP_SECRET_ACCESS_KEY, credentials.getSecretAccessKey());
        properties.put(PROP_SSO_START_URL, credentials.getSsoStartUrl());
        properties.put(PROP_SSO_REGION, credentials.getSsoRegion());
        properties.put(PROP_SSO_ACCOUNT_ID, credentials.getSsoAccountId());
        properties.put(PROP_SSO_ROLE_NAME, credentials.getSsoRoleName());
    }

    /**
     * Every field is overwritten: a property missing from the map loads as empty.
     */
    public static void loadCredentialsFromMap(AuthModelAWSCredentials credentials, Map<String, String> properties) {
        String authType = properties.get(PROP_AUTH_TYPE);
        // An empty or absent type falls back to ACCESS_KEYS; any other text must be an exact
        // AuthType name, e.g. "sso" makes valueOf throw IllegalArgumentException before any field
        // is set.
        credentials.setAuthType(CommonUtils.isEmpty(authType)
            ? AuthModelAWSCredentials.AuthType.ACCESS_KEYS
            : AuthModelAWSCredentials.AuthType.valueOf(authType));
        credentials.setAccessKeyId(properties.get(PROP_ACCESS_KEY_ID));
        credentials.setSecretAccessKey(properties.get(PROP_SECRET_ACCESS_KEY));
        credentials.setSsoStartUrl(properties.get(PROP_SSO_START_URL));
        credentials.setSsoRegion(properties.get(PROP_SSO_REGION));
        credentials.setSsoAccountId(properties.get(PROP_SSO_ACCOUNT_ID));
        credentials.setSsoRoleName(properties.get(PROP_SSO_ROLE_NAME));
    }
}
