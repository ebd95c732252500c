/*
 * Adds an editable AWS region drop-down below the shared cloud fields of the base parameters
 * editor. The combo is built in createControl. It is filled from the selected cloud's regions
 * whenever settings load or the cloud changes. Its text is written back to the configuration on
 * save. The editor counts as complete only once a region is entered.
 */
package com.renritor.cloud.aws.ui;

import com.renritor.cloud.aws.AWSCloudConfiguration;
import com.renritor.cloud.aws.AWSCloudUtils;
import com.renritor.cloud.aws.parameters.AWSCloudParametersProviderConfiguration;
import com.renritor.cloud.ui.provider.BaseCloudParametersProviderEditor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.utils.CommonUtils;

import software.amazon.awssdk.regions.Region;

public class AwsParametersProviderConfigurator
    extends BaseCloudParametersProviderEditor<AWSCloudConfiguration, AWSCloudParametersProviderConfiguration> {
    
    /**
     * Created in createControl, so the other methods expect createControl to have run first.
     */
    private Combo regionCombo;
    
    public AwsParametersProviderConfigurator() {
        super(AWSCloudConfiguration.class);
    }
    
    @Override
    public void createControl(
        @NotNull final Composite parent,
        final AWSCloudParametersProviderConfiguration object,
        @NotNull final Runnable propertyChangeListener
    ) {
        super.createControl(parent, object, propertyChangeListener);
        
        regionCombo = UIUtils.createLabelCombo(parent, "Region", SWT.DROP_DOWN);
        // Typing or picking a region fires the listener, so completeness is checked again on each
        // edit.
        regionCombo.addModifyListener(e -> propertyChangeListener.run());
    }
    
    @Override
    public void loadSettings(@NotNull final AWSCloudParametersProviderConfiguration configuration) {
        super.loadSettings(configuration);
        updateRegion(configuration);
    }
    
    @Override
    public void saveSettings(@NotNull final AWSCloudParametersProviderConfiguration configuration) {
        super.saveSettings(configuration);
        
        configuration.setRegion(regionCombo.getText());
    }
    
    @Override
    public boolean isComplete() {
        // The text may be any typed value, not just a listed region; only an empty one blocks
        // completion.
        return super.isComplete() && !CommonUtils.isEmpty(regionCombo.getText());
    }
    
    @Override
    protected void onCloudChange(AWSCloudConfiguration selectedCloud) {
        super.onCloudChange(selectedCloud);
        // Switching clouds rebuilds the region list for the new cloud while keeping the region
        // from the current parameters.
        updateRegion(getCurrentParameters());
    }
    
    private void updateRegion(@NotNull final AWSCloudParametersProviderConfiguration configuration) {
        // Clearing first stops regions of a previously selected cloud from piling up in the list.
        regionCombo.removeAll();
        
        final AWSCloudConfiguration currentCloud = getCurrentCloud();
        
        if (currentCloud != null) {
            for (final Region region : AWSCloudUtils.getAllRegions(currentCloud)) {
                regionCombo.add(region.toString());
            }
        }
        
        // A null region becomes an empty string here. The editable combo shows the saved value
        // even when it is not among the listed regions.
        regionCombo.setText(CommonUtils.notEmpty(configuration.getRegion()));
    }
}
