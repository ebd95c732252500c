/*
 * Builds a two-tab editor for AWS cloud settings: an authentication tab with IAM controls from an
 * AuthModelAWSConfigurator, an all-regions checkbox and session buttons, and a regions tab that
 * shows every region grouped under its super-region in a checkbox tree. loadSettings copies a
 * configuration's credentials, default regions and read-all flag into the widgets and keeps that
 * configuration as the current one. saveSettings writes the widget state back. The test, refresh
 * and end-session buttons act on the current configuration, run the cloud call in a background
 * runnable context and report the outcome asynchronously on the UI thread. createControl must run
 * before loadSettings or saveSettings, because both use the widgets and the configurator it
 * creates.
 */
package com.renritor.cloud.aws.ui;

import com.renritor.cloud.aws.AWSCloud;
import com.renritor.cloud.aws.AWSCloudConfiguration;
import com.renritor.cloud.aws.AWSCloudProvider;
import com.renritor.cloud.aws.AWSCloudUtils;
import com.renritor.cloud.aws.ui.internal.AwsCloudUIMessages;
import com.renritor.net.auth.aws.AuthModelAWSAbstract;
import com.renritor.ui.auth.aws.AuthModelAWSConfigurator;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.dialogs.ContainerCheckedTreeViewer;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.DBRRunnableContext;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.runtime.RunnableContextDelegate;
import org.jkiss.dbeaver.ui.IObjectPropertyConfigurator;
import org.jkiss.dbeaver.ui.UIUtils;

import software.amazon.awssdk.regions.Region;

/**
 * AWS configuration in provider wizard
 */
public class AwsUIConfigurationEditor implements IObjectPropertyConfigurator<Object, AWSCloudConfiguration> {

    private static final Log log = Log.getLog(AwsUIConfigurationEditor.class);

    /**
     * Set by loadSettings and null until then; the three session buttons and updateSessionActions
     * all read this shared reference.
     */
    private AWSCloudConfiguration curConfiguration;
    /**
     * Created in createGeneralTab; loadSettings, saveSettings and isComplete delegate credential
     * handling to it.
     */
    private AuthModelAWSConfigurator iamConfigurator;

    private CheckboxTreeViewer regionTreeViewer;
    private Composite mainGroup;
    private Button readAllRegionsCheckbox;
    private Button refreshSessionButton;
    private Button closeSessionButton;

    @Override
    public void createControl(@NotNull Composite parent, Object object, @NotNull Runnable propertyChangeListener) {
        // The general tab is built first, so index 0 in setSelection below selects the
        // authentication tab.
        TabFolder configTabs = new TabFolder(parent, SWT.TOP | SWT.FLAT);

        createGeneralTab(configTabs, propertyChangeListener);
        createRegionsTab(configTabs, propertyChangeListener);

        configTabs.setSelection(0);
    }

    /**
     * Creates configuration tab containing general settings
     * @param parent - tabFolder
     * @param propertyChangeListener - listener to run when some property changes
     */
    public void createGeneralTab(TabFolder parent, Runnable propertyChangeListener){
        Composite topGroup = new Composite(parent, SWT.NONE);
        topGroup.setLayout(new GridLayout(1, false));

        // Two columns, so the all-regions checkbox created with span 2 fills a whole row under the
        // IAM controls.
        mainGroup = UIUtils.createComposite(topGroup, 2);
        mainGroup.setLayoutData(new GridData(GridData.FILL_BOTH));

        // IAM
        iamConfigurator = new AuthModelAWSConfigurator();
        iamConfigurator.setCloudProvided(false);
        // The change callback first re-evaluates the session buttons, because changing auth
        // settings such as SSO can change whether a session exists, and then notifies the caller.
        iamConfigurator.createIAMAuthControls(mainGroup,
            () -> {
                updateSessionActions();
                propertyChangeListener.run();
            },  false);
        // Runs after the controls exist, since it fills in the auth type choices that
        // createIAMAuthControls laid out.
        iamConfigurator.initAuthTypes();

        // All regions
        readAllRegionsCheckbox = UIUtils.createCheckbox(mainGroup,
            AwsCloudUIMessages.aws_configurator_checkbox_all_regions,
            AwsCloudUIMessages.aws_configurator_checkbox_all_regions_tip,
            true, 2);

        //
        // test connection and session management
        //

        UIUtils.createEmptyLabel(topGroup, 1, 1).setLayoutData(new GridData(GridData.FILL_BOTH));
        // Four columns: one stretching filler label followed by the test, refresh and end-session
        // buttons.
        final Composite btnComposite = UIUtils.createComposite(topGroup, 4);
        btnComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // The filler grabs the spare horizontal space and pushes the three buttons to the right
        // edge.
        Label buttonsFiller = UIUtils.createEmptyLabel(btnComposite, 1, 1);
        buttonsFiller.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        UIUtils.createDialogButton(btnComposite, AwsCloudUIMessages.aws_configurator_dialog_button_test_connection, new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Writes the current widget values into the current configuration first, so the
                // test uses what the user has entered rather than the last loaded values.
                saveSettings(curConfiguration);
                try {
                    // Runs forked and cancelable; an exception thrown inside arrives here wrapped
                    // in InvocationTargetException, and cancellation arrives as
                    // InterruptedException, which is ignored.
                    getRunnableContext(parent).run(true, true, monitor -> testCloudConnection(monitor, curConfiguration));
                } catch (InvocationTargetException ex) {
                    DBWorkbench.getPlatformUI().showError("Cloud connect error", "Error during cloud connect", ex.getTargetException());
                } catch (InterruptedException ex) {
                    // ignore
                }
            }
        });

        refreshSessionButton = UIUtils.createDialogButton(btnComposite, AwsCloudUIMessages.aws_configurator_dialog_button_refresh_session, new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                saveSettings(curConfiguration);
                try {
                    getRunnableContext(parent).run(true, true, monitor -> refreshCloudSession(monitor, curConfiguration));
                } catch (InvocationTargetException ex) {
                    DBWorkbench.getPlatformUI().showError("Session refresh error", "Error during session refresh", ex.getTargetException());
                } catch (InterruptedException ex) {
                    // ignore
                }
            }
        });

        closeSessionButton = UIUtils.createDialogButton(btnComposite, AwsCloudUIMessages.aws_configurator_dialog_button_end_session, new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The user must confirm before anything is sent; declining returns without
                // touching the session. Unlike the other two buttons, settings are not saved
                // first, so the session is closed for the configuration as last loaded or saved.
                if (!UIUtils.confirmAction(
                    btnComposite.getShell(),
                    "End SSO Session",
                    "Are you sure you want to end active SSO session?")
                ) {
                    return;
                }
                try {
                    getRunnableContext(parent).run(true, true, monitor -> closeCloudSession(monitor, curConfiguration));
                } catch (InvocationTargetException ex) {
                    DBWorkbench.getPlatformUI().showError("Session close error", "Error during session close", ex.getTargetException());
                } catch (InterruptedException ex) {
                    // ignore
                }
            }
        });

        TabItem generalTab = new TabItem(parent, SWT.NONE);
        generalTab.setText(AwsCloudUIMessages.aws_configurator_tab_item_authentication);
        generalTab.setControl(topGroup);
    }

    @NotNull
    public DBRRunnableContext getRunnableContext(TabFolder parent) {
        // When the shell carries an IRunnableContext, such as a hosting wizard dialog, the work
        // runs through that context so progress shows inside it; otherwise a generic dialog
        // runnable context is used.
        if (parent.getShell().getData() instanceof IRunnableContext runnableContext) {
            return new RunnableContextDelegate(runnableContext);
        } else {
            return UIUtils.getDialogRunnableContext();
        }
    }

    /**
     * Builds a temporary cloud from the given configuration and calls its connection test on the
     * background thread. The reply is shown in an information box.
     */
    private void testCloudConnection(DBRProgressMonitor monitor, AWSCloudConfiguration cfg) throws InvocationTargetException {
        monitor.beginTask("Test AWS cloud connection", 1);
        AWSCloudProvider awsCloudProvider = new AWSCloudProvider();
        AWSCloud cloud = awsCloudProvider.createCloudFromConfiguration(cfg);
        // Gives the temporary cloud a fixed id before the test.
        cloud.getCloudConfiguration().setCloudId("aws-test-cloud");

        try {
            String response = cloud.testConnection(monitor);
            // Posted with asyncExec because this method runs off the UI thread and SWT widgets may
            // only be touched from it.
            UIUtils.asyncExec(() -> UIUtils.showMessageBox(
                null,
                AwsCloudUIMessages.aws_configurator_message_bog_title_success,
                "Cloud connection established successfully: " + response,
                SWT.ICON_INFORMATION));
        } catch (Exception e) {
            // Any failure is wrapped so the runnable context rethrows it to the button handler,
            // which shows it in an error dialog.
            throw new InvocationTargetException(e);
        } finally {
            monitor.done();
            // Runs even on failure, so the session buttons always reflect whatever session state
            // the call left behind.
            UIUtils.asyncExec(this::updateSessionActions);
        }
    }

    /**
     * Same flow as the connection test, but asks a cloud built from the configuration to refresh
     * its session and shows the returned text.
     */
    private void refreshCloudSession(DBRProgressMonitor monitor, AWSCloudConfiguration cfg) throws InvocationTargetException {
        monitor.beginTask("Refresh AWS cloud connection", 1);
        AWSCloudProvider awsCloudProvider = new AWSCloudProvider();
        AWSCloud cloud = awsCloudProvider.createCloudFromConfiguration(cfg);

        try {
            String response = cloud.refreshSession(monitor);
            UIUtils.asyncExec(() -> UIUtils.showMessageBox(
                null,
                AwsCloudUIMessages.aws_configurator_message_bog_title_success,
                "Cloud session has been refreshed: " + response,
                SWT.ICON_INFORMATION));
        } catch (Exception e) {
            throw new InvocationTargetException(e);
        } finally {
            monitor.done();
            UIUtils.asyncExec(this::updateSessionActions);
        }
    }

    /**
     * Same flow again, ending the session of a cloud built from the configuration; closeSession
     * returns nothing, so a fixed message is shown.
     */
    private void closeCloudSession(DBRProgressMonitor monitor, AWSCloudConfiguration cfg) throws InvocationTargetException {
        monitor.beginTask("Close AWS cloud connection", 1);
        AWSCloudProvider awsCloudProvider = new AWSCloudProvider();
        AWSCloud cloud = awsCloudProvider.createCloudFromConfiguration(cfg);

        try {
            cloud.closeSession(monitor);
            UIUtils.asyncExec(() -> UIUtils.showMessageBox(
                null,
                AwsCloudUIMessages.aws_configurator_message_bog_title_success,
                "Cloud session was terminated",
                SWT.ICON_INFORMATION));
        } catch (Exception e) {
            throw new InvocationTargetException(e);
        } finally {
            monitor.done();
            UIUtils.asyncExec(this::updateSessionActions);
        }
    }

    /**
     * Enables the refresh and end buttons only when a configuration is loaded, the configurator
     * exists, SSO is enabled, and a fresh cloud built from the current configuration reports an
     * active session. In every other case both buttons are disabled.
     */
    private void updateSessionActions() {
        boolean hasSessionToken = false;
        if (curConfiguration != null && iamConfigurator != null && iamConfigurator.isSSOEnabled()) {
            AWSCloudProvider awsCloudProvider = new AWSCloudProvider();
            AWSCloud cloud = awsCloudProvider.createCloudFromConfiguration(this.curConfiguration);
            hasSessionToken = cloud.getActiveSession() != null;
        }
        refreshSessionButton.setEnabled(hasSessionToken);
        closeSessionButton.setEnabled(hasSessionToken);
    }


    /**
     * Creates configuration tab containing regions list
     * @param parent - tabFolder
     * @param propertyChangeListener - listener to run when some property changes
     */
    public void createRegionsTab(TabFolder parent, Runnable propertyChangeListener){
        Composite regionsGroup = UIUtils.createComposite(parent, 1);

        Tree regionTree = new Tree(regionsGroup, SWT.SINGLE | SWT.FULL_SELECTION | SWT.CHECK);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.heightHint = 300;
        gd.widthHint = 300;
        regionTree.setLayoutData(gd);

        UIUtils.createTreeColumn(regionTree, SWT.LEFT, AwsCloudUIMessages.aws_configurator_tree_column_region_id);
        UIUtils.createTreeColumn(regionTree, SWT.LEFT, AwsCloudUIMessages.aws_configurator_tree_column_region_name);
        // The flat list of regions is regrouped below into one tree root per super-region.
        List<Region> allRegions = AWSCloudUtils.getAllRegions(null);

        // LinkedHashMap keeps roots in the order each super-region first appears. If regions one,
        // two and three map to A, B and A, the roots are A then B, and A holds regions one and
        // three in that order.
        Map<String, List<Region>> regionMap = new LinkedHashMap<>();
        for (Region region : allRegions) {
            String superRegion = AWSCloudUtils.getSuperRegion(region);
            List<Region> subRegions = regionMap.computeIfAbsent(superRegion, rl -> new ArrayList<>());
            subRegions.add(region);
        }

        // A container viewer propagates checks: checking a super-region checks all its regions,
        // and a parent's state follows its children, grayed when only some are checked.
        regionTreeViewer = new ContainerCheckedTreeViewer(regionTree);
        regionTreeViewer.setContentProvider(new ITreeContentProvider() {
            @Override
            public Object[] getElements(Object inputElement) {
                // Roots are the super-region strings. The input object is ignored because the map
                // is captured directly.
                return regionMap.keySet().toArray(new String[0]);
            }

            @Override
            public Object[] getChildren(Object parentElement) {
                // Regions are not keys, so they fall back to the empty list and show as leaves.
                return regionMap.getOrDefault(parentElement, Collections.emptyList()).toArray();
            }

            @Nullable
            @Override
            public Object getParent(Object element) {
                // Recomputes the super-region so the viewer can find a region's parent for check
                // propagation; it yields the same key used when grouping.
                if (element instanceof Region region) {
                    return AWSCloudUtils.getSuperRegion(region);
                }
                return null;
            }

            @Override
            public boolean hasChildren(Object element) {
                // Only super-region strings have children, and each one does, because a key is
                // only created while adding a region to it.
                return element instanceof String;
            }
        });

        regionTreeViewer.setLabelProvider(new CellLabelProvider() {
            @Override
            public void update(ViewerCell cell) {
                Object element = cell.getElement();
                // A super-region string gets its name in every column it is asked for, and then
                // the region branch below is skipped.
                if (element instanceof String superRegion) {
                    cell.setText(superRegion);
                }
                if (!(element instanceof Region region)) {
                    return;
                }
                // Region rows show the id in the first column and the metadata description in the
                // second.
                if (cell.getColumnIndex() == 0) {
                    cell.setText(region.id());
                }
                if (cell.getColumnIndex() == 1) {
                    cell.setText(region.metadata().description());
                }
            }
        });
        regionTreeViewer.setInput(regionMap);
        // Expanding everything creates the child TreeItems that loadSettings later walks to find
        // regions to check.
        regionTreeViewer.expandAll();

        TabItem regionsTab = new TabItem(parent, SWT.NONE);
        regionsTab.setText(AwsCloudUIMessages.aws_configurator_tab_item_regions);
        regionsTab.setControl(regionsGroup);

        // Tree selection events, including check toggles on a SWT.CHECK tree, notify the caller
        // that a property may have changed.
        regionTree.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                propertyChangeListener.run();
            }
        });
        parent.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Columns are repacked whenever a tab is selected, which is when the region tree
                // becomes visible and its text can be measured.
                UIUtils.packColumns(regionTree, true, null);
            }
        });
    }

    @Override
    public void loadSettings(@NotNull AWSCloudConfiguration configuration) {
        this.curConfiguration = configuration;

        // Redraw is suspended during the bulk update and restored in finally, even if loading
        // throws.
        mainGroup.setRedraw(false);
        try {
            Map<String, String> authProperties = new LinkedHashMap<>();
            // Credentials are turned into the property map format that the configurator reads;
            // saveSettings does the reverse.
            AuthModelAWSAbstract.saveCredentialsToMap(configuration.getDefaultCredentials(), authProperties);
            iamConfigurator.loadIAMAuthSettings(authProperties);

            iamConfigurator.updateControls();
        } finally {
            mainGroup.setRedraw(true);
        }

        // Set.of rejects duplicate or null entries, so the default regions array must hold
        // neither.
        Collection<String> defaultRegions = Set.of(configuration.getDefaultRegions());
        // Walks only the second tree level, where the regions sit under their super-region roots,
        // and checks those whose id is listed. Listed ids that match no region are ignored, and
        // parent checks follow from the container viewer.
        regionTreeViewer.setCheckedElements(
            Arrays.stream(regionTreeViewer.getTree().getItems())
                .flatMap(item -> Arrays.stream(item.getItems()))
                .filter(treeItem -> treeItem.getData() instanceof Region)
                .map(treeItem -> (Region) treeItem.getData())
                .filter(region -> defaultRegions.contains(region.id()))
                .toArray()
        );

        // This checkbox is the all-regions flag on the general tab.
        if (readAllRegionsCheckbox != null) {
            readAllRegionsCheckbox.setSelection(configuration.isReadAllRegions());
        }

        // Runs last, after the current configuration and the IAM controls are both updated, since
        // it reads both.
        updateSessionActions();
    }

    @Override
    public void saveSettings(@NotNull AWSCloudConfiguration configuration) {
        Map<String, String> authProperties = new LinkedHashMap<>();
        iamConfigurator.saveIAMAuthSettings(authProperties);
        // The configurator's map is written back into the configuration's default credentials
        // object.
        AuthModelAWSAbstract.loadCredentialsFromMap(configuration.getDefaultCredentials(), authProperties);

        if (readAllRegionsCheckbox != null) {
            configuration.setReadAllRegions(readAllRegionsCheckbox.getSelection());
        }

        // Checked elements also include super-region strings whose regions are all checked. For
        // example, a checked root with two regions yields three elements, and the filter keeps
        // only the two region ids.
        String[] defaultRegions = Arrays.stream(regionTreeViewer.getCheckedElements())
            .filter(o -> o instanceof Region)
            .map(o -> (Region) o)
            .map(Region::id)
            .toArray(String[]::new);
        configuration.setDefaultRegions(defaultRegions);
    }

    @Override
    public void resetSettings(@NotNull AWSCloudConfiguration configuration) {
        // do nothing
    }

    @Override
    public boolean isComplete() {
        // Completeness depends only on the IAM settings; region choices never block completion.
        return iamConfigurator.isComplete();
    }


}
