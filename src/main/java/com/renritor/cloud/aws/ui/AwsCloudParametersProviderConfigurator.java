/*
 * Edits a parameters provider bound to an AWS cloud: it adds an editable region combo and a
 * description of the provider to the base editor. The combo's choices come from the selected
 * cloud's regions, and its text comes from the provider configuration. The combo is refilled both
 * on load and whenever the chosen cloud changes, and a non-empty region is required for the page
 * to count as complete.
 */
package com.renritor.cloud.aws.ui;

import com.renritor.cloud.aws.AWSCloudConfiguration;
import com.renritor.cloud.aws.AWSCloudUtils;
import com.renritor.cloud.aws.parameters.AWSCloudParametersProviderConfiguration;
import com.renritor.cloud.ui.provider.BaseCloudParametersProviderEditor;
import com.renritor.model.datasource.parameters.registry.DBPParametersProviderDescriptor;
import com.renritor.model.datasource.parameters.registry.DBPParametersProviderRegistry;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.utils.CommonUtils;

import software.amazon.awssdk.regions.Region;

public class AwsCloudParametersProviderConfigurator extends
    BaseCloudParametersProviderEditor<AWSCloudConfiguration, AWSCloudParametersProviderConfiguration> {
    private Combo regionCombo;

    public AwsCloudParametersProviderConfigurator() {
        super(AWSCloudConfiguration.class);
    }

    @Override
    public void createControl(Composite parent, AWSCloudParametersProviderConfiguration object, Runnable propertyChangeListener) {
        super.createControl(parent, object, propertyChangeListener);
        regionCombo = UIUtils.createLabelCombo(parent, "Region", SWT.DROP_DOWN);
        // Every keystroke or pick in the editable combo reports a change, so completeness is
        // checked again.
        regionCombo.addModifyListener(e -> propertyChangeListener.run());
        createProviderInfo(parent, object);
    }

    @Override
    public void loadSettings(AWSCloudParametersProviderConfiguration configuration) {
        super.loadSettings(configuration);
        updateRegion(configuration);
    }

    @Override
    public void saveSettings(AWSCloudParametersProviderConfiguration configuration) {
        super.saveSettings(configuration);
        configuration.setRegion(regionCombo.getText());
    }

    @Override
    public boolean isComplete() {
        return super.isComplete() &&
            !CommonUtils.isEmpty(regionCombo.getText());
    }

    @Override
    protected void onCloudChange(AWSCloudConfiguration selectedCloud) {
        super.onCloudChange(selectedCloud);
        // Refills the region list for the newly chosen cloud while keeping the region text stored
        // in the current parameters.
        updateRegion(getCurrentParameters());
    }

    private static void createProviderInfo(Composite parent, AWSCloudParametersProviderConfiguration object) {
        try {
            // The provider's registry description becomes an info label spanning both grid
            // columns; if the registry lookup throws, a label naming the unknown provider id is
            // shown instead.
            DBPParametersProviderDescriptor providerDescriptor = DBPParametersProviderRegistry.getInstance().getProviderDescriptor(object.getProviderId());
            Control infoLabel = UIUtils.createInfoLabel(parent, providerDescriptor.getDescription());
            GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
            gridData.horizontalSpan = 2;
            infoLabel.setLayoutData(gridData);
        } catch (DBException e) {
            UIUtils.createInfoLabel(parent, "Unknown parameters provider: " + object.getProviderId());
        }
    }

    /**
     * Clears the combo, lists the current cloud's regions by `toString()` (nothing if no cloud is
     * chosen), then restores the stored region. A null region becomes an empty string. Because the
     * combo is editable, a stored value outside the list is still shown.
     */
    private void updateRegion(AWSCloudParametersProviderConfiguration configuration) {
        regionCombo.removeAll();
        AWSCloudConfiguration currentCloud = getCurrentCloud();
        if (currentCloud != null) {
            for (Region region : AWSCloudUtils.getAllRegions(currentCloud)) {
                regionCombo.add(region.toString());
            }
        }
        regionCombo.setText(CommonUtils.notEmpty(configuration.getRegion()));
    }
}
