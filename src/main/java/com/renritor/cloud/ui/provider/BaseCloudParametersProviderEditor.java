/*
 * Base editor that binds a parameters provider to one registered configuration of cloudClass,
 * chosen in a read-only combo. createControl takes a snapshot of the registry and lists the cloud
 * ids. loadSettings, which must follow, selects the cloud whose id matches the parameters, and
 * saveSettings writes the chosen id back. The editor is complete only while a cloud is chosen.
 * Subclasses follow user choices by overriding onCloudChange.
 */
package com.renritor.cloud.ui.provider;

import com.renritor.cloud.model.CPCloudConfiguration;
import com.renritor.cloud.model.CPCloudParametersProviderConfiguration;
import com.renritor.cloud.model.CPCloudRegistry;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.jkiss.dbeaver.ui.IObjectPropertyConfigurator;
import org.jkiss.dbeaver.ui.UIUtils;

/**
 * Parameters provider editor: binds the provider to one of the configured clouds of a kind.
 */
public abstract class BaseCloudParametersProviderEditor<CLOUD extends CPCloudConfiguration,
    PARAMETERS extends CPCloudParametersProviderConfiguration> implements IObjectPropertyConfigurator<PARAMETERS, PARAMETERS> {

    private final Class<CLOUD> cloudClass;
    private List<CLOUD> clouds;
    private Combo cloudCombo;
    private CLOUD currentCloud;
    private PARAMETERS currentParameters;

    protected BaseCloudParametersProviderEditor(Class<CLOUD> cloudClass) {
        this.cloudClass = cloudClass;
    }

    @Override
    public void createControl(Composite parent, PARAMETERS object, Runnable propertyChangeListener) {
        // A snapshot: clouds registered after this call are not offered. Combo entries are added
        // in list order, so combo indexes equal list indexes.
        clouds = CPCloudRegistry.getInstance().getConfigurations(cloudClass);
        cloudCombo = UIUtils.createLabelCombo(parent, "Cloud", SWT.DROP_DOWN | SWT.READ_ONLY);
        for (CLOUD cloud : clouds) {
            cloudCombo.add(cloud.getCloudId());
        }
        cloudCombo.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            // The selection index maps straight into clouds, relying on that equal order.
            onCloudChange(clouds.get(cloudCombo.getSelectionIndex()));
            propertyChangeListener.run();
        }));
    }

    protected void onCloudChange(CLOUD selectedCloud) {
        currentCloud = selectedCloud;
    }

    protected CLOUD getCurrentCloud() {
        return currentCloud;
    }

    protected PARAMETERS getCurrentParameters() {
        return currentParameters;
    }

    @Override
    public void loadSettings(PARAMETERS parameters) {
        currentParameters = parameters;
        // The first cloud with a matching id wins. With no match, or a null cloud id, currentCloud
        // is null, indexOf gives -1, and the combo shows no selection. This assignment does not
        // call onCloudChange.
        currentCloud = clouds.stream().filter(cloud -> cloud.getCloudId().equals(parameters.getCloudId())).findFirst().orElse(null);
        cloudCombo.select(clouds.indexOf(currentCloud));
    }

    @Override
    public void saveSettings(PARAMETERS parameters) {
        // Saving with no cloud chosen sets the cloud id to null.
        parameters.setCloudId(currentCloud == null ? null : currentCloud.getCloudId());
    }

    @Override
    public void resetSettings(PARAMETERS parameters) {
    }

    @Override
    public boolean isComplete() {
        return currentCloud != null;
    }
}
