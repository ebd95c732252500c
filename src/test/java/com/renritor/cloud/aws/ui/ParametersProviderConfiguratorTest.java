/*
 * Checks that both AWS parameters provider configurators bind a cloud and a region and that the
 * region list follows the chosen cloud. It also checks that the newer configurator shows the
 * provider's description or the unknown-provider error. The two cloud configurations are
 * registered once in the CPCloudRegistry singleton, so they stay registered for every test in the
 * class.
 */
package com.renritor.cloud.aws.ui;

import static com.renritor.cloud.aws.ui.EditorHost.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.cloud.aws.AWSCloudConfiguration;
import com.renritor.cloud.aws.parameters.AWSCloudParametersProviderConfiguration;
import com.renritor.cloud.model.CPCloudRegistry;

import java.util.List;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.jkiss.dbeaver.ui.IObjectPropertyConfigurator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.regions.Region;

class ParametersProviderConfiguratorTest {
    @BeforeAll
    static void configureClouds() {
        for (Region region : List.of(Region.US_EAST_1, Region.CN_NORTH_1)) {
            AWSCloudConfiguration cloud = new AWSCloudConfiguration();
            // Ids come from the partition ids: cloud-aws for US_EAST_1 and cloud-aws-cn for
            // CN_NORTH_1.
            cloud.setCloudId("cloud-" + region.metadata().partition().id());
            // Each cloud's partition decides which regions the configurators list for it.
            cloud.setRegionPartition(region.metadata().partition());
            CPCloudRegistry.getInstance().addConfiguration(cloud);
        }
    }

    private static AWSCloudParametersProviderConfiguration parameters(String providerId) {
        AWSCloudParametersProviderConfiguration parameters = new AWSCloudParametersProviderConfiguration(providerId);
        parameters.setCloudId("cloud-aws");
        // eu-west-1 is in the aws partition, so it starts as a valid region of cloud-aws.
        parameters.setRegion("eu-west-1");
        return parameters;
    }

    /**
     * Moves the provider to the China cloud and a region of it, then saves.
     */
    private static EditorHost moveToChina(IObjectPropertyConfigurator<AWSCloudParametersProviderConfiguration,
        AWSCloudParametersProviderConfiguration> configurator, AWSCloudParametersProviderConfiguration parameters) {
        // The same object serves as both the edited object and the settings, and it is read back
        // after saveSettings.
        EditorHost host = new EditorHost(configurator, parameters, parameters, true);
        Combo cloud = host.field("Cloud", Combo.class);
        Combo region = host.field("Region", Combo.class);
        assertEquals("cloud-aws", cloud.getText());
        assertTrue(List.of(region.getItems()).contains("us-east-1"));
        assertEquals("eu-west-1", region.getText());

        cloud.select(cloud.indexOf("cloud-aws-cn"));
        // Combo.select fires nothing, so the change is announced by hand before the region list is
        // checked.
        select(cloud);
        assertTrue(List.of(region.getItems()).contains("cn-north-1"));
        assertFalse(List.of(region.getItems()).contains("us-east-1"));
        // The region list is refilled for the China partition, but the region text stays even
        // though eu-west-1 is not in the new list.
        assertEquals("eu-west-1", region.getText());
        region.setText("");
        // An empty region makes the configurator incomplete.
        assertFalse(host.okEnabled);
        region.setText("cn-north-1");
        assertTrue(host.okEnabled);
        configurator.saveSettings(parameters);
        assertEquals("cloud-aws-cn", parameters.getCloudId());
        assertEquals("cn-north-1", parameters.getRegion());
        return host;
    }

    @Test
    void cloudParametersEditorBindsCloudAndRegionAndDescribesTheProvider() {
        // The expected label is the description registered for the id aws-parameter-store.
        EditorHost host = moveToChina(new AwsCloudParametersProviderConfigurator(), parameters("aws-parameter-store"));
        assertTrue(host.find(Label.class).stream()
            .anyMatch(l -> l.getText().equals("Reads connection parameters from AWS Systems Manager Parameter Store")));
        host.shell.dispose();
    }

    @Test
    void olderParametersEditorBindsCloudAndRegion() {
        // The older configurator gets the same binding checks, with no description label checked.
        moveToChina(new AwsParametersProviderConfigurator(), parameters("aws-secrets-manager")).shell.dispose();
    }

    @Test
    void unknownProviderIsNamedAndNoCloudIsIncomplete() {
        AWSCloudParametersProviderConfiguration parameters = new AWSCloudParametersProviderConfiguration("aws-unknown");
        EditorHost host = new EditorHost(new AwsCloudParametersProviderConfigurator(), parameters, parameters, true);
        // An unregistered id shows the same text that
        // DBPParametersProviderRegistry.getProviderDescriptor puts in its DBException, and with no
        // cloud id set the editor stays incomplete.
        assertTrue(host.find(Label.class).stream().anyMatch(l -> l.getText().equals("Unknown parameters provider: aws-unknown")));
        assertFalse(host.okEnabled);
        host.shell.dispose();
    }
}
