/*
 * Checks that AwsServiceAccountConfigurator offers only access-key credentials for an
 * AWSCloudServiceAccount and saves them back once both keys are filled.
 */
package com.renritor.cloud.aws.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.cloud.aws.AWSCloudConfiguration;
import com.renritor.cloud.aws.AWSCloudServiceAccount;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class AwsServiceAccountConfiguratorTest {
    @Test
    void staticCredentialsAreLoadedAndSavedWhileComplete() {
        AWSCloudServiceAccount account = new AWSCloudServiceAccount();
        account.getCredentials().setAccessKeyId("AKIAEXAMPLEBOB000002");
        AwsServiceAccountConfigurator configurator = new AwsServiceAccountConfigurator();
        // The cloud configuration is the edited object and the account is the settings, laid out
        // in the host's two-column grid.
        EditorHost host = new EditorHost(configurator, new AWSCloudConfiguration(), account, true);

        // Only access keys are offered, the single-title case of static credentials.
        assertArrayEquals(new String[]{"Access keys"}, host.field("Authentication", Combo.class).getItems());
        assertEquals("AKIAEXAMPLEBOB000002", host.field("Access key ID", Text.class).getText());
        // The secret is unset, so OK starts disabled and turns on once the secret is typed.
        assertFalse(host.okEnabled);
        host.field("Secret access key", Text.class).setText("bob-secret");
        assertTrue(host.okEnabled);
        configurator.saveSettings(account);
        assertEquals("bob-secret", account.getCredentials().getSecretAccessKey());
        host.shell.dispose();
    }
}
