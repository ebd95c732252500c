package com.renritor.cloud.aws;

import com.renritor.net.auth.aws.AuthModelAWSCredentials;

/**
 * A service account of an AWS cloud, signing in with its own credentials.
 */
public class AWSCloudServiceAccount {
    private final AuthModelAWSCredentials credentials = new AuthModelAWSCredentials();

    public AuthModelAWSCredentials getCredentials() {
        return credentials;
    }
}
