/*
 * Runs one AWS settings editor in a bare SWT shell, acting as the host would. main starts
 * AwsStandIn and points the SDK at its endpoint. It registers two cloud configurations in
 * CPCloudRegistry and builds a parameters configuration and a service account. The first argument
 * picks the editor. open then drives the editor in the order createControl, loadSettings,
 * isComplete, and saveSettings on OK, and prints the saved settings through describe, which walks
 * bean properties by reflection. Once the editor has run or failed, the finally block stops
 * AwsStandIn.
 */
package com.renritor.cloud.aws.example;

import awsstandin.AwsStandIn;
import com.renritor.cloud.aws.AWSCloudConfiguration;
import com.renritor.cloud.aws.AWSCloudServiceAccount;
import com.renritor.cloud.aws.parameters.AWSCloudParametersProviderConfiguration;
import com.renritor.cloud.aws.ui.AwsCloudConfigurationEditor;
import com.renritor.cloud.aws.ui.AwsCloudParametersProviderConfigurator;
import com.renritor.cloud.aws.ui.AwsParametersProviderConfigurator;
import com.renritor.cloud.aws.ui.AwsServiceAccountConfigurator;
import com.renritor.cloud.aws.ui.AwsUIConfigurationEditor;
import com.renritor.cloud.model.CPCloudRegistry;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.Arrays;
import java.util.StringJoiner;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jkiss.dbeaver.ui.IObjectPropertyConfigurator;
import org.jkiss.dbeaver.ui.UIUtils;

import software.amazon.awssdk.regions.PartitionMetadata;
import software.amazon.awssdk.regions.Region;

/**
 * Plays the host's part: opens the editor named by the first argument (cloud, wizard,
 * service-account, cloud-parameters, parameters) on a configuration, and prints the saved
 * configuration when OK is pressed. The parameters editors take a provider id as second argument.
 */
public class AwsUIExample {

    public static void main(String[] args) throws Exception {
        AwsStandIn aws = AwsStandIn.start();
        // The property is set before any SDK client is built, so clients that the editors build
        // later, such as for Test connection, send their calls to the endpoint AwsStandIn serves.
        System.setProperty("aws.endpointUrl", aws.getEndpoint());
        try {
            // The partition comes from us-east-1, and us-east-1 is also the first default region,
            // which is the region AWSCloud.testConnection calls STS in.
            AWSCloudConfiguration mainCloud = createCloud("aws-main", Region.US_EAST_1, "us-east-1", "eu-west-1");
            mainCloud.getDefaultCredentials().setAccessKeyId("AKIAEXAMPLEALICE0001");
            mainCloud.getDefaultCredentials().setSecretAccessKey("alice0SecretKey0000000000000000000000000");
            CPCloudRegistry.getInstance().addConfiguration(mainCloud);
            // The China-partition cloud is only registered, not bound to the parameters, so the
            // parameters editors offer two clouds, aws-main and aws-china.
            CPCloudRegistry.getInstance().addConfiguration(createCloud("aws-china", Region.CN_NORTH_1, "cn-north-1"));

            // With fewer than two arguments the provider id is "aws-secrets-manager".
            AWSCloudParametersProviderConfiguration parameters =
                new AWSCloudParametersProviderConfiguration(args.length > 1 ? args[1] : "aws-secrets-manager");
            // Binding the parameters to aws-main lets
            // BaseCloudParametersProviderEditor.loadSettings find and select that cloud.
            parameters.setCloudId(mainCloud.getCloudId());
            parameters.setRegion("eu-west-1");
            AWSCloudServiceAccount account = new AWSCloudServiceAccount();
            account.getCredentials().setAccessKeyId("AKIAEXAMPLEBOB000002");

            // With no argument the empty string matches no case, so only the usage line is
            // printed; the finally block still stops AwsStandIn.
            switch (args.length > 0 ? args[0] : "") {
                // The cloud editors take no object and the configuration as settings, and fill the
                // shell through a FillLayout; the other editors get a two-column GridLayout.
                case "cloud" -> open(new AwsCloudConfigurationEditor(), null, mainCloud, false);
                case "wizard" -> open(new AwsUIConfigurationEditor(), null, mainCloud, false);
                case "service-account" -> open(new AwsServiceAccountConfigurator(), mainCloud, account, true);
                // The same parameters object serves as both object and settings, matching the
                // <PARAMETERS, PARAMETERS> typing of the parameters base editor.
                case "cloud-parameters" -> open(new AwsCloudParametersProviderConfigurator(), parameters, parameters, true);
                case "parameters" -> open(new AwsParametersProviderConfigurator(), parameters, parameters, true);
                default -> System.err.println("Usage: AwsUIExample cloud|wizard|service-account|cloud-parameters|parameters [provider id]");
            }
        } finally {
            aws.stop();
        }
    }

    /**
     * The partition is read from the region's metadata. For example, CN_NORTH_1 gives the China
     * partition, so AWSCloudUtils.getAllRegions later lists only that partition's regions for this
     * cloud. The varargs array becomes the default regions as it is.
     */
    private static AWSCloudConfiguration createCloud(String cloudId, Region partitionRegion, String... defaultRegions) {
        AWSCloudConfiguration configuration = new AWSCloudConfiguration();
        configuration.setCloudId(cloudId);
        configuration.setRegionPartition(partitionRegion.metadata().partition());
        configuration.setDefaultRegions(defaultRegions);
        return configuration;
    }

    /**
     * Does what the host does with an editor: createControl, loadSettings, OK enabled only while
     * the editor is complete, saveSettings on OK.
     */
    private static <O, S> void open(IObjectPropertyConfigurator<O, S> configurator, O object, S settings, boolean grid)
        throws Exception {
        // The event loop below must run on the same thread as this display.
        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        shell.setText(configurator.getClass().getSimpleName());
        shell.setLayout(new GridLayout(1, false));
        Composite parent = new Composite(shell, SWT.NONE);
        parent.setLayout(grid ? new GridLayout(2, false) : new FillLayout());
        parent.setLayoutData(new GridData(GridData.FILL_BOTH));

        // A one-element array lets the OK handler, a lambda that can capture only effectively
        // final locals, report a save back to this method after the loop ends.
        boolean[] saved = {false};
        Composite buttons = UIUtils.createComposite(shell, 2);
        buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        // OK saves before closing, so saveSettings still finds the editor's widgets alive; Cancel
        // closes without saving, and nothing is printed.
        Button ok = UIUtils.createDialogButton(buttons, "OK", SelectionListener.widgetSelectedAdapter(e -> {
            configurator.saveSettings(settings);
            saved[0] = true;
            shell.close();
        }));
        UIUtils.createDialogButton(buttons, "Cancel", SelectionListener.widgetSelectedAdapter(e -> shell.close()));

        // The editor calls this listener on each change, and it re-reads isComplete to enable or
        // disable OK.
        configurator.createControl(parent, object, () -> ok.setEnabled(configurator.isComplete()));
        // loadSettings must follow createControl: BaseCloudParametersProviderEditor, for one,
        // fills the combo and cloud list that createControl builds.
        configurator.loadSettings(settings);
        // The starting state of OK is set here, since the listener fires only on later changes.
        ok.setEnabled(configurator.isComplete());
        shell.pack();
        shell.open();
        // The loop runs until OK, Cancel or closing the window disposes the shell, and sleeps
        // whenever no event is pending.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        // saved stays false on Cancel or on closing the window, so only an OK prints.
        if (saved[0]) {
            System.out.println(describe(settings));
        }
    }

    /**
     * Every readable property, nested for the project's own types.
     */
    private static String describe(Object value) throws Exception {
        // Arrays print through Arrays.toString, for example default regions as "[us-east-1,
        // eu-west-1]".
        if (value instanceof Object[] array) {
            return Arrays.toString(array);
        }
        // A partition prints as its id only, for example "aws" for the partition of us-east-1.
        if (value instanceof PartitionMetadata partition) {
            return partition.id();
        }
        // Only com.renritor classes are expanded. null, enums and every other class, such as
        // strings, URIs and booleans, go through String.valueOf, so recursion never enters JDK or
        // SDK objects, and null prints as "null".
        if (value == null || value instanceof Enum || !value.getClass().getName().startsWith("com.renritor")) {
            return String.valueOf(value);
        }
        StringJoiner joiner = new StringJoiner(", ", value.getClass().getSimpleName() + "{", "}");
        // Object.class as the stop class leaves out getClass. Each property with a getter is
        // printed as name=value, with the value described recursively, so the parameters print as
        // AWSCloudParametersProviderConfiguration{...} with cloudId=aws-main,
        // providerId=aws-secrets-manager and region=eu-west-1, in the Introspector's order.
        for (PropertyDescriptor property : Introspector.getBeanInfo(value.getClass(), Object.class).getPropertyDescriptors()) {
            if (property.getReadMethod() != null) {
                joiner.add(property.getName() + "=" + describe(property.getReadMethod().invoke(value)));
            }
        }
        return joiner.toString();
    }
}
