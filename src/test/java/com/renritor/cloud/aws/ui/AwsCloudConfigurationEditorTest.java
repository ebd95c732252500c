/*
 * Drives AwsCloudConfigurationEditor through EditorHost against one AWSCloudConfiguration. It
 * checks what the editor shows, when the host's OK state changes and what saveSettings writes back
 * for credentials, regions and partition, S3, Secrets Manager, the connection test and SSO
 * sessions. JUnit makes a new instance per test, so each test starts from the constructor's
 * credentials and regions, adjusts the configuration, then calls open. close disposes the shell
 * and clears the distributed-mode property so neither leaks into the next test.
 */
package com.renritor.cloud.aws.ui;

import static com.renritor.cloud.aws.ui.EditorHost.answerDialog;
import static com.renritor.cloud.aws.ui.EditorHost.select;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.cloud.aws.AWSCloud;
import com.renritor.cloud.aws.AWSCloudConfiguration;
import com.renritor.cloud.aws.AWSCloudProvider;
import com.renritor.cloud.aws.AWSS3Configuration;
import com.renritor.cloud.aws.AWSSecretManagerConfiguration;
import com.renritor.net.auth.aws.AuthModelAWSCredentials;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Set;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import java.util.stream.Collectors;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.jkiss.dbeaver.DBException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AwsCloudConfigurationEditorTest {
    private final AWSCloudConfiguration configuration = new AWSCloudConfiguration();
    /**
     * Read after saveSettings, so these tests expect the editor to write into this held object
     * rather than replace it.
     */
    private final AuthModelAWSCredentials credentials = configuration.getDefaultCredentials();
    private AwsCloudConfigurationEditor editor;
    private EditorHost host;

    AwsCloudConfigurationEditorTest() {
        configuration.setDefaultRegions(new String[]{"us-east-1", "eu-west-1"});
        credentials.setAccessKeyId("AKIAEXAMPLEALICE0001");
        credentials.setSecretAccessKey("alice0SecretKey0000000000000000000000000");
    }

    private void open() {
        editor = new AwsCloudConfigurationEditor();
        // The configuration is passed as the settings with no edited object, and the editor fills
        // the shell through a FillLayout.
        host = new EditorHost(editor, null, configuration, false);
    }

    @AfterEach
    void close() {
        host.shell.dispose();
        // Only one test sets this property, but clearing it after every test makes the order of
        // tests irrelevant.
        System.clearProperty("renritor.distributed");
    }

    @Test
    void credentialsShowAndAreSavedBackWhileComplete() {
        open();
        Text accessKey = host.field("Access key ID", Text.class);
        assertEquals("AKIAEXAMPLEALICE0001", accessKey.getText());
        // Both access keys come from the constructor, so the editor starts complete; blanking the
        // secret alone makes it incomplete.
        assertTrue(host.okEnabled);
        host.field("Secret access key", Text.class).setText("");
        assertFalse(host.okEnabled);
        host.field("Secret access key", Text.class).setText("other-secret");
        accessKey.setText("AKIAOTHER");
        assertTrue(host.okEnabled);
        editor.saveSettings(configuration);
        assertEquals("AKIAOTHER", credentials.getAccessKeyId());
        assertEquals("other-secret", credentials.getSecretAccessKey());
    }

    @Test
    void regionsAreCheckedFromDefaultsAndPartitionFiltersAndIsSaved() {
        open();
        Tree tree = host.find(Tree.class).get(0);
        // Regions are children of the partition rows, so only the leaves are compared with the
        // configured defaults.
        assertEquals(Set.of("us-east-1", "eu-west-1"), checkedRegions(tree));
        Combo partition = host.field("Partition", Combo.class);
        partition.select(partition.indexOf("AWS China"));
        // Combo.select fires no event, so the selection listener is run by hand.
        select(partition);
        assertEquals(Set.of("aws", "cn"), Arrays.stream(tree.getItems()).map(TreeItem::getText).collect(Collectors.toSet()));
        Arrays.stream(tree.getItems()).flatMap(item -> Arrays.stream(item.getItems()))
            .filter(item -> item.getText().equals("cn-north-1")).findFirst().orElseThrow().setChecked(true);
        // Only cn-north-1 is saved, so the earlier us-east-1 and eu-west-1 checks are not kept
        // once the partition changes.
        editor.saveSettings(configuration);
        assertArrayEquals(new String[]{"cn-north-1"}, configuration.getDefaultRegions());
        assertEquals("aws-cn", configuration.getRegionPartition().id());
    }

    private static Set<String> checkedRegions(Tree tree) {
        return Arrays.stream(tree.getItems()).flatMap(item -> Arrays.stream(item.getItems()))
            .filter(TreeItem::getChecked).map(TreeItem::getText).collect(Collectors.toSet());
    }

    @Test
    void s3SettingsLoadOnFirstSelectionAndApplyOnSave() {
        AWSS3Configuration s3 = new AWSS3Configuration();
        // The later assertions read s3 directly, expecting the editor to update this object in
        // place.
        s3.setCustomEndpoint(URI.create("http://old:9000"));
        s3.setForcePathStyle(true);
        configuration.setS3CustomConfiguration(s3);
        open();
        Text endpoint = host.field("Custom endpoint", Text.class);
        // The S3 page loads its values only when its tab is first selected, so the endpoint is
        // still empty here.
        assertEquals("", endpoint.getText());
        host.selectTab("S3");
        assertEquals("http://old:9000", endpoint.getText());
        assertTrue(host.button("Use path-style access").getSelection());

        ByteArrayOutputStream log = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
        Logger.getLogger(PrefPageAwsS3.class.getName()).addHandler(handler);
        endpoint.setText("http://bad host");
        editor.saveSettings(configuration);
        // StreamHandler buffers its records, so it is flushed before the bytes are read.
        handler.flush();
        assertTrue(log.toString().contains("Invalid S3 custom endpoint URI: http://bad host"));
        // The bad value is logged and skipped, and the earlier endpoint stays in place.
        assertEquals(URI.create("http://old:9000"), s3.getCustomEndpoint());

        endpoint.setText(" ");
        editor.saveSettings(configuration);
        // A blank endpoint clears the setting to null instead of failing.
        assertNull(s3.getCustomEndpoint());
    }

    @Test
    void secretsManagerTabOnlyInDistributedModeShowsDefaultsAndSaves() {
        open();
        assertFalse(Arrays.stream(host.find(CTabFolder.class).get(0).getItems()).anyMatch(t -> t.getText().equals("Secrets Manager")));
        // The distributed property is read when the editor opens, so the first shell is disposed
        // by hand and a new editor is opened; close then disposes only the second.
        host.shell.dispose();
        System.setProperty("renritor.distributed", "true");
        open();
        host.selectTab("Secrets Manager");
        Combo region = host.field("Secrets region", Combo.class);
        assertEquals(AWSSecretManagerConfiguration.DEFAULT_CONFIGURATION.getPrimaryRegion(), region.getText());
        region.setText("eu-west-1");
        host.field("Role secret prefix", Text.class).setText("roles/");
        editor.saveSettings(configuration);
        assertEquals("eu-west-1", configuration.getSecretManagerConfiguration().getPrimaryRegion());
        assertEquals("roles/", configuration.getSecretManagerConfiguration().getRoleSecretPrefix());
    }

    @Test
    void testConnectionReportsTheIdentityOrTheError() {
        open();
        // The AwsStandIn endpoint answers for the constructor's access key with this user's ARN,
        // which answerDialog returns as the box's text.
        assertTrue(answerDialog(() -> select(host.button("Test connection"))).contains("arn:aws:iam::111122223333:user/alice"));
        // An access key unknown to the endpoint yields the service's invalid-token error in the
        // box.
        host.field("Access key ID", Text.class).setText("AKIAUNKNOWN000000000");
        assertTrue(answerDialog(() -> select(host.button("Test connection")))
            .contains("The security token included in the request is invalid"));
    }

    @Test
    void ssoSessionIsOpenedRefreshedAndEnded() {
        // The credentials switch to SSO before open, so the editor loads the SSO type and fields.
        credentials.setAuthType(AuthModelAWSCredentials.AuthType.SSO);
        credentials.setSsoStartUrl("https://cloud-editor.example/start");
        credentials.setSsoRegion("eu-west-1");
        credentials.setSsoAccountId("123456789012");
        credentials.setSsoRoleName("Admin");
        open();
        Button refresh = host.button("Refresh session");
        Button end = host.button("End session");
        assertFalse(refresh.getEnabled());
        // A successful connection test starts the SSO session, shown by the assumed-role ARN and
        // the enabled session buttons.
        assertTrue(answerDialog(() -> select(host.button("Test connection")))
            .contains("arn:aws:sts::123456789012:assumed-role/Admin/"));
        assertTrue(refresh.getEnabled() && end.getEnabled());

        // A cloud built from the same configuration sees the session the editor opened, so its
        // token can be compared across a refresh.
        AWSCloud cloud = AWSCloudProvider.getInstance().createCloudFromConfiguration(configuration);
        String accessToken = cloud.getActiveSession().accessToken();
        assertTrue(answerDialog(() -> select(refresh)).contains("refreshed"));
        assertNotEquals(accessToken, cloud.getActiveSession().accessToken());

        String[] endMessage = new String[1];
        // The two nested calls can answer two message boxes from End session; only the inner
        // call's text is kept and checked for the termination notice.
        answerDialog(() -> endMessage[0] = answerDialog(() -> select(end)));
        assertTrue(endMessage[0].contains("terminated"));
        assertFalse(refresh.getEnabled() || end.getEnabled());
        assertNull(cloud.getActiveSession());
        assertThrows(DBException.class, () -> cloud.refreshSession(null));
    }
}
