/*
 * Tests, renews and ends AWS connections for one AWSCloudConfiguration. testConnection turns the
 * default credentials into SDK credentials and asks STS whose they are: either static access keys,
 * or short-term role credentials fetched with an SSO access token. SSO tokens come from the OIDC
 * device authorization in signIn and are kept in the static sessions map keyed by start URL, so
 * every AWSCloud for the same start URL shares, refreshes and closes one session. Each call builds
 * its own SDK clients and closes them before returning.
 */
package com.renritor.cloud.aws;

import com.renritor.cloud.model.CPCloud;
import com.renritor.net.auth.aws.AuthModelAWSCredentials;

import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sso.SsoClient;
import software.amazon.awssdk.services.sso.model.RoleCredentials;
import software.amazon.awssdk.services.ssooidc.SsoOidcClient;
import software.amazon.awssdk.services.ssooidc.model.AuthorizationPendingException;
import software.amazon.awssdk.services.ssooidc.model.CreateTokenResponse;
import software.amazon.awssdk.services.ssooidc.model.RegisterClientResponse;
import software.amazon.awssdk.services.ssooidc.model.StartDeviceAuthorizationResponse;
import software.amazon.awssdk.services.sts.StsClient;

/**
 * An AWS cloud reached with the credentials of its configuration. SSO sessions are kept per
 * start URL for the life of the program, since a new cloud is made for every check.
 */
public class AWSCloud implements CPCloud {
    /**
     * The grant type sent when polling createToken during device authorization.
     */
    private static final String DEVICE_CODE_GRANT = "urn:ietf:params:oauth:grant-type:device_code";
    /**
     * Static and synchronized because instances are short-lived and the editor runs actions on
     * worker threads. Sign-in and refresh replace the entry, and closeSession removes it. Expired
     * entries stay in the map, but getActiveSession ignores them.
     */
    private static final Map<String, SSOSession> sessions = Collections.synchronizedMap(new HashMap<>());

    /**
     * clientId and clientSecret of the registered OIDC client are kept because refreshSession must
     * send them with the refresh token.
     */
    public record SSOSession(String accessToken, String refreshToken, Instant expiresAt, String clientId, String clientSecret) {
    }

    private final AWSCloudConfiguration configuration;

    public AWSCloud(AWSCloudConfiguration configuration) {
        this.configuration = configuration;
    }

    public AWSCloudConfiguration getCloudConfiguration() {
        return configuration;
    }

    private AuthModelAWSCredentials credentials() {
        return configuration.getDefaultCredentials();
    }

    /**
     * Returns the ARN of the identity that the credentials belong to; with SSO, signs in first
     * when no session is active.
     */
    @Override
    public String testConnection(DBRProgressMonitor monitor) throws DBException {
        AwsCredentials awsCredentials;
        // SSO reuses an unexpired session; otherwise signIn blocks until the user approves, the
        // device code expires or the monitor is canceled.
        if (credentials().getAuthType() == AuthModelAWSCredentials.AuthType.SSO) {
            SSOSession session = getActiveSession();
            if (session == null) {
                session = signIn(monitor);
            }
            String accessToken = session.accessToken();
            try (SsoClient sso = SsoClient.builder().region(ssoRegion()).build()) {
                // The account id and role name pick whose role credentials the token is exchanged
                // for.
                RoleCredentials role = sso.getRoleCredentials(r -> r.accessToken(accessToken)
                    .accountId(credentials().getSsoAccountId())
                    .roleName(credentials().getSsoRoleName())).roleCredentials();
                awsCredentials = AwsSessionCredentials.create(role.accessKeyId(), role.secretAccessKey(), role.sessionToken());
            }
        } else {
            // Any auth type other than SSO uses the access key id and secret as basic credentials,
            // without a session token.
            awsCredentials = AwsBasicCredentials.create(credentials().getAccessKeyId(), credentials().getSecretAccessKey());
        }
        // STS is called in the first default region, or in us-east-1 when the array is empty; for
        // aws-main that is us-east-1.
        String[] regions = configuration.getDefaultRegions();
        try (StsClient sts = StsClient.builder()
            .region(Region.of(regions.length > 0 ? regions[0] : Region.US_EAST_1.id()))
            .credentialsProvider(StaticCredentialsProvider.create(awsCredentials))
            .build()) {
            // The ARN is the text the Test connection message shows after "established
            // successfully: ".
            return sts.getCallerIdentity().arn();
        }
    }

    /**
     * Signs in by the SSO device authorization, approved by the user at the address shown.
     */
    private SSOSession signIn(DBRProgressMonitor monitor) throws DBException {
        // try-with-resources closes the OIDC client on every exit, including the return from
        // inside the polling loop.
        try (SsoOidcClient oidc = oidcClient()) {
            // Each sign-in registers a new public client; its id and secret are then carried in
            // the session.
            RegisterClientResponse client = oidc.registerClient(r -> r.clientName("renritor").clientType("public"));
            StartDeviceAuthorizationResponse device = oidc.startDeviceAuthorization(r -> r.clientId(client.clientId())
                .clientSecret(client.clientSecret())
                .startUrl(credentials().getSsoStartUrl()));
            // The monitor's subtask is where the user sees the address and code to approve.
            monitor.subTask("Sign in at " + device.verificationUriComplete() + " with code " + device.userCode());
            // Polling ends when the device code expires, for example 600 seconds after this line
            // for expiresIn 600, or when the monitor is canceled.
            Instant deadline = Instant.now().plusSeconds(device.expiresIn());
            while (!monitor.isCanceled() && Instant.now().isBefore(deadline)) {
                try {
                    // The first createToken that succeeds ends the loop, and keepSession stores
                    // the token under the current start URL.
                    return keepSession(oidc.createToken(r -> r.grantType(DEVICE_CODE_GRANT)
                        .deviceCode(device.deviceCode())
                        .clientId(client.clientId())
                        .clientSecret(client.clientSecret())), client.clientId(), client.clientSecret());
                } catch (AuthorizationPendingException e) {
                    try {
                        // Pending means the user has not approved yet. The loop waits the interval
                        // the service gave (5 gives 5000 ms) and polls again. Any other exception
                        // from createToken leaves the method as it is.
                        Thread.sleep(device.interval() * 1000L);
                    } catch (InterruptedException ie) {
                        // An interrupt ends polling and falls through to the DBException below.
                        break;
                    }
                }
            }
        }
        // Reached on cancel, on expiry of the device code or on interrupt.
        throw new DBException("SSO sign-in was not completed");
    }

    private SSOSession keepSession(CreateTokenResponse token, String clientId, String clientSecret) {
        // The expiry is computed locally from expiresIn: 3600 gives one hour from now.
        SSOSession session = new SSOSession(token.accessToken(), token.refreshToken(),
            Instant.now().plusSeconds(token.expiresIn()), clientId, clientSecret);
        // The key is the start URL at the time of storing, so changing the start URL later makes
        // lookups miss this session.
        sessions.put(credentials().getSsoStartUrl(), session);
        return session;
    }

    /**
     * The unexpired SSO session for the configuration's start URL, or null.
     */
    public SSOSession getActiveSession() {
        SSOSession session = sessions.get(credentials().getSsoStartUrl());
        // An expired session counts as none: testConnection then signs in again, while
        // refreshSession and closeSession throw.
        return session != null && session.expiresAt().isAfter(Instant.now()) ? session : null;
    }

    /**
     * Renews the session with its refresh token and returns the new expiry.
     */
    @Override
    public String refreshSession(DBRProgressMonitor monitor) throws DBException {
        // Only an unexpired session is refreshed; once expiresAt passes, requireSession throws and
        // a new sign-in through testConnection is needed.
        SSOSession session = requireSession();
        try (SsoOidcClient oidc = oidcClient()) {
            CreateTokenResponse token = oidc.createToken(r -> r.grantType("refresh_token")
                .refreshToken(session.refreshToken())
                .clientId(session.clientId())
                .clientSecret(session.clientSecret()));
            // The refreshed token replaces the stored session under the same client. The new
            // expiry is returned as Instant.toString text, such as 2000-01-01T01:00:00Z.
            return keepSession(token, session.clientId(), session.clientSecret()).expiresAt().toString();
        }
    }

    /**
     * Signs out of the session and forgets it.
     */
    @Override
    public void closeSession(DBRProgressMonitor monitor) throws DBException {
        SSOSession session = requireSession();
        try (SsoClient sso = SsoClient.builder().region(ssoRegion()).build()) {
            // The session is forgotten only after logout returns, so if logout throws, the session
            // stays stored.
            sso.logout(r -> r.accessToken(session.accessToken()));
        }
        sessions.remove(credentials().getSsoStartUrl());
    }

    private SSOSession requireSession() throws DBException {
        SSOSession session = getActiveSession();
        if (session == null) {
            throw new DBException("No active SSO session for " + credentials().getSsoStartUrl());
        }
        return session;
    }

    private SsoOidcClient oidcClient() {
        return SsoOidcClient.builder().region(ssoRegion()).build();
    }

    private Region ssoRegion() {
        return Region.of(credentials().getSsoRegion());
    }
}
