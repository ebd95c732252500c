/*
 * Checks two things about stored AWS credentials. First, saving them into a string map and loading
 * them back restores the chosen values and drops values the map does not carry. Second, the SWT
 * configurator reports complete only while the fields of the selected auth type are filled. Both
 * tests start from the same SSO credentials and then edit the map in place, reloading after each
 * change.
 */
package com.renritor.ui.auth.aws;

import static com.renritor.net.auth.aws.AuthModelAWSAbstract.PROP_ACCESS_KEY_ID;
import static com.renritor.net.auth.aws.AuthModelAWSAbstract.PROP_AUTH_TYPE;
import static com.renritor.net.auth.aws.AuthModelAWSAbstract.PROP_SECRET_ACCESS_KEY;
import static com.renritor.net.auth.aws.AuthModelAWSAbstract.PROP_SSO_ROLE_NAME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.net.auth.aws.AuthModelAWSAbstract;
import com.renritor.net.auth.aws.AuthModelAWSCredentials;
import com.renritor.net.auth.aws.AuthModelAWSCredentials.AuthType;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class AuthModelAWSTest {
    /**
     * Sets the SSO type and all four SSO fields but no access key, so after a round trip the SSO
     * values can be told apart from access key values.
     */
    private static AuthModelAWSCredentials ssoCredentials() {
        AuthModelAWSCredentials credentials = new AuthModelAWSCredentials();
        credentials.setAuthType(AuthType.SSO);
        credentials.setSsoStartUrl("https://example.awsapps.com/start");
        credentials.setSsoRegion("eu-west-1");
        credentials.setSsoAccountId("123456789012");
        credentials.setSsoRoleName("Admin");
        return credentials;
    }

    @Test
    void credentialsSurviveTheMapAndMissingPropertiesLoadEmpty() {
        Map<String, String> properties = new HashMap<>();
        AuthModelAWSAbstract.saveCredentialsToMap(ssoCredentials(), properties);
        AuthModelAWSCredentials loaded = new AuthModelAWSCredentials();
        // A leftover key on the target object; the assertNull below expects loading to replace it
        // rather than keep the old value.
        loaded.setAccessKeyId("AKIAOLD");
        AuthModelAWSAbstract.loadCredentialsFromMap(loaded, properties);
        assertEquals(AuthType.SSO, loaded.getAuthType());
        assertEquals("Admin", loaded.getSsoRoleName());
        assertNull(loaded.getAccessKeyId());

        // With these keys gone, the test expects a missing auth type to load as ACCESS_KEYS and a
        // missing role name as null, even onto an object that held SSO values.
        properties.remove(PROP_AUTH_TYPE);
        properties.remove(PROP_SSO_ROLE_NAME);
        AuthModelAWSAbstract.loadCredentialsFromMap(loaded, properties);
        assertEquals(AuthType.ACCESS_KEYS, loaded.getAuthType());
        assertNull(loaded.getSsoRoleName());
    }

    @Test
    void completeOnlyWhileTheChosenTypesFieldsAreFilled() {
        // The controls are built on a real shell with a two-column grid; the shell is disposed at
        // the end of the test.
        Shell shell = new Shell(Display.getDefault());
        shell.setLayout(new GridLayout(2, false));
        AuthModelAWSConfigurator configurator = new AuthModelAWSConfigurator();
        configurator.createIAMAuthControls(shell, () -> { }, false);
        configurator.initAuthTypes();
        Map<String, String> properties = new HashMap<>();
        AuthModelAWSAbstract.saveCredentialsToMap(ssoCredentials(), properties);

        configurator.loadIAMAuthSettings(properties);
        assertTrue(configurator.isSSOEnabled());
        assertTrue(configurator.isComplete());
        // The test expects a role name of a single space to count as unfilled, so a
        // whitespace-only value is not enough for SSO.
        properties.put(PROP_SSO_ROLE_NAME, " ");
        configurator.loadIAMAuthSettings(properties);
        assertFalse(configurator.isComplete());

        // Switching to ACCESS_KEYS with only the key ID still leaves the settings incomplete; only
        // adding the secret below makes them complete, so both are needed.
        properties.put(PROP_AUTH_TYPE, AuthType.ACCESS_KEYS.name());
        properties.put(PROP_ACCESS_KEY_ID, "AKIAEXAMPLE");
        configurator.loadIAMAuthSettings(properties);
        assertFalse(configurator.isComplete());
        properties.put(PROP_SECRET_ACCESS_KEY, "secret");
        configurator.loadIAMAuthSettings(properties);
        assertTrue(configurator.isComplete());
        shell.dispose();
    }
}
