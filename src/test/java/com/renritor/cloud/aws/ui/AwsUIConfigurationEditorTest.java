/*
 * Checks that AwsUIConfigurationEditor loads and saves the read-all-regions flag, the default
 * credentials and the default regions of an AWSCloudConfiguration. It also checks that its
 * connection test reports the caller's identity.
 */
package com.renritor.cloud.aws.ui;

import static com.renritor.cloud.aws.ui.EditorHost.answerDialog;
import static com.renritor.cloud.aws.ui.EditorHost.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.cloud.aws.AWSCloudConfiguration;

import java.util.Arrays;
import java.util.Set;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.Test;

class AwsUIConfigurationEditorTest {
    @Test
    void credentialsFlagAndRegionsAreLoadedAndSaved() {
        AWSCloudConfiguration configuration = new AWSCloudConfiguration();
        configuration.getDefaultCredentials().setAccessKeyId("AKIAEXAMPLEBOB000002");
        configuration.getDefaultCredentials().setSecretAccessKey("bob000SecretKey0000000000000000000000000");
        configuration.setReadAllRegions(true);
        configuration.setDefaultRegions(new String[]{"ap-south-1"});
        AwsUIConfigurationEditor editor = new AwsUIConfigurationEditor();
        EditorHost host = new EditorHost(editor, null, configuration, false);

        Button readAllRegions = host.button("Read all regions");
        assertTrue(readAllRegions.getSelection());
        assertTrue(host.okEnabled);
        // The AwsStandIn endpoint knows the access key set above and answers with this user's ARN.
        assertTrue(answerDialog(() -> select(host.button("Test connection"))).contains("arn:aws:iam::444455556666:user/bob"));

        // setSelection fires no event, but saveSettings still reads the flag from the button.
        readAllRegions.setSelection(false);
        Text accessKey = host.field("Access key ID", Text.class);
        accessKey.setText("");
        // Blanking the access key makes the editor incomplete.
        assertFalse(host.okEnabled);
        accessKey.setText("AKIAOTHER");
        assertTrue(host.okEnabled);
        // Checks eu-west-1 in addition to the loaded ap-south-1.
        Arrays.stream(host.find(Tree.class).get(0).getItems()).flatMap(item -> Arrays.stream(item.getItems()))
            .filter(item -> item.getText().equals("eu-west-1")).findFirst().orElseThrow().setChecked(true);
        editor.saveSettings(configuration);

        assertFalse(configuration.isReadAllRegions());
        assertEquals("AKIAOTHER", configuration.getDefaultCredentials().getAccessKeyId());
        // Compared as sets because only membership is asserted: saving keeps the loaded region and
        // adds the newly checked one.
        assertEquals(Set.of("ap-south-1", "eu-west-1"), Set.of(configuration.getDefaultRegions()));
        host.shell.dispose();
    }
}
