/*
 * Builds the AWS cloud settings editor: the inherited credential controls, a Regions tab that
 * filters regions by partition and checks default regions, and S3 and Secret Manager sub-pages.
 * The partition map filled in the constructor drives both the partition combo and the region tree
 * filter. `selectedPartition` is shared state: the combo listener and `loadSettings` set it, the
 * tree filter reads it on every refresh, and `saveSettings` writes it back. `loadSettings` copies
 * credentials, partition and checked regions into the widgets, and `saveSettings` reads them back
 * into the configuration before applying any sub-page that was created.
 */
package com.renritor.cloud.aws.ui;

import com.renritor.cloud.aws.AWSCloud;
import com.renritor.cloud.aws.AWSCloudConfiguration;
import com.renritor.cloud.aws.AWSCloudProvider;
import com.renritor.cloud.aws.AWSCloudUtils;
import com.renritor.cloud.aws.ui.internal.AwsCloudUIMessages;
import com.renritor.cloud.ui.provider.BaseCloudConfigurationEditor;
import com.renritor.net.auth.aws.AuthModelAWSAbstract;
import com.renritor.ui.auth.aws.AuthModelAWSConfigurator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.dialogs.ContainerCheckedTreeViewer;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.UIUtils;

import software.amazon.awssdk.regions.PartitionMetadata;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.regions.RegionMetadata;

/**
 * AWS cloud configurator
 */
public class AwsCloudConfigurationEditor
    extends BaseCloudConfigurationEditor<AWSCloud, AWSCloudConfiguration, AuthModelAWSConfigurator> {
    private Combo partitionCombo;
    private CheckboxTreeViewer regionTreeViewer;

    /**
     * Partition id to metadata, in the order the partitions are first met among all regions; a
     * repeated id replaces the value but keeps its first position, so combo entries are unique and
     * ordered.
     */
    private final Map<String, PartitionMetadata> awsPartitions = new LinkedHashMap<>();
    /**
     * Partition the region tree is limited to; null means the filter passes every element.
     */
    private PartitionMetadata selectedPartition;
    private PrefPageAwsSecretManager smPage;
    private PrefPageAwsS3 s3Page;

    /**
     * Reduces the full region list to its distinct partitions before any widget exists, so
     * `createRegionsTab` can fill the combo straight from this map.
     */
    public AwsCloudConfigurationEditor() {
        for (Region region : AWSCloudUtils.getAllRegions(null)) {
            PartitionMetadata partition = region.metadata().partition();
            awsPartitions.put(partition.id(), partition);
        }
    }

    @Override
    protected boolean isSessionOpen(AuthModelAWSConfigurator configurator, AWSCloudConfiguration curConfiguration) {
        // A session counts as open only for SSO authentication; each call builds a fresh cloud
        // object from the configuration and asks it for an active session.
        if (curConfiguration != null && configurator != null && configurator.isSSOEnabled()) {
            return AWSCloudProvider.getInstance().createCloudFromConfiguration(curConfiguration).getActiveSession() != null;
        } else {
            return false;
        }
    }

    /**
     * The Secret Manager page exists only in a distributed workbench, so `smPage` stays null
     * otherwise, and `saveSettings` checks for that.
     */
    protected void createAdditionTabs(CTabFolder configTabs) {
        if (DBWorkbench.isDistributed()) {
            createSecretManagerConfigTab(configTabs);
        }
        createS3Tab(configTabs);
    }

    private void createS3Tab(CTabFolder configTabs) {
        Composite s3TabGroup = new Composite(configTabs, SWT.NONE);
        s3TabGroup.setLayout(new FillLayout());

        CTabItem s3Tab = new CTabItem(configTabs, SWT.NONE);
        s3Tab.setText("S3");
        s3Tab.setControl(s3TabGroup);
        s3Page = new PrefPageAwsS3();
        s3Page.createControl(s3TabGroup);

        // Settings load when the tab is first shown rather than at creation; the listener removes
        // itself after that first load, so later tab switches do not reload and overwrite edits.
        configTabs.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (configTabs.getSelection() == s3Tab) {
                    s3Page.loadSettings(getCurConfiguration());
                    configTabs.removeSelectionListener(this);
                }
            }
        });
    }

    private void createSecretManagerConfigTab(CTabFolder parent) {
        Composite smTabGroup = new Composite(parent, SWT.NONE);
        smTabGroup.setLayout(new FillLayout());

        CTabItem smTab = new CTabItem(parent, SWT.NONE);
        smTab.setText(AwsCloudUIMessages.aws_configurator_tab_item_secret_manager);
        smTab.setControl(smTabGroup);
        smPage = new PrefPageAwsSecretManager();
        smPage.createControl(smTabGroup);

        // Same one-time lazy load as the S3 tab, for the Secret Manager page.
        parent.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (parent.getSelection() == smTab) {
                    smPage.loadSettings(getCurConfiguration());
                    parent.removeSelectionListener(this);
                }
            }
        });
    }

    @Override
    protected AuthModelAWSConfigurator createAuthConfigurator(Composite parent, Runnable propertyChangeListener) {
        AuthModelAWSConfigurator iamConfigurator = new AuthModelAWSConfigurator();
        iamConfigurator.setCloudProvided(false);
        iamConfigurator.setDatabaseConfiguration(false);

        // Wraps the caller's listener so the session buttons are updated before the change is
        // reported to the caller.
        iamConfigurator.createIAMAuthControls(parent, () -> {
            updateSessionActions();
            propertyChangeListener.run();
        }, false);
        iamConfigurator.initAuthTypes();
        return iamConfigurator;
    }

    @Override
    protected AWSCloud createCloudFromConfiguration(AWSCloudConfiguration config) {
        return AWSCloudProvider.getInstance().createCloudFromConfiguration(config);
    }

    @Override
    protected void createExtraTabs(CTabFolder configTabs, Runnable propertyChangeListener) {
        createRegionsTab(configTabs, propertyChangeListener);
    }

    private void createRegionsTab(CTabFolder parent, Runnable propertyChangeListener) {
        Composite regionsGroup = UIUtils.createComposite(parent, 1);
        Composite partComp = UIUtils.createComposite(regionsGroup, 2);
        partComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        partitionCombo = UIUtils.createLabelCombo(
            partComp,
            "Partition",
            "AWS partition / global region",
            SWT.DROP_DOWN | SWT.READ_ONLY);
        for (PartitionMetadata partition : awsPartitions.values()) {
            partitionCombo.add(partition.name());
        }
        // Finds the partition whose display name matches the combo text, then refreshes the tree
        // so the filter applies and the configuration's default regions are checked again.
        partitionCombo.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            String partName = partitionCombo.getText();
            for (PartitionMetadata pm : awsPartitions.values()) {
                if (pm.name().equals(partName)) {
                    selectedPartition = pm;
                    break;
                }

            }
            setSelectedRegions(getCurConfiguration());
        }));

        Tree regionTree = new Tree(regionsGroup, SWT.CHECK | SWT.FULL_SELECTION | SWT.SINGLE);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.heightHint = 300;
        gd.widthHint = 300;
        regionTree.setLayoutData(gd);
        UIUtils.createTreeColumn(regionTree, SWT.LEFT, AwsCloudUIMessages.aws_configurator_tree_column_region_id);
        UIUtils.createTreeColumn(regionTree, SWT.LEFT, AwsCloudUIMessages.aws_configurator_tree_column_region_name);

        List<Region> allRegions = AWSCloudUtils.getAllRegions(null);
        // Two-level model: super-region key to its regions, in the order `getAllRegions` returns
        // them, with each key listed at its first region.
        Map<String, List<Region>> regionMap = new LinkedHashMap<>();
        for (Region region : allRegions) {
            List<Region> subRegions = regionMap.computeIfAbsent(AWSCloudUtils.getSuperRegion(region), rl -> new ArrayList<>());
            subRegions.add(region);
        }

        regionTreeViewer = new ContainerCheckedTreeViewer(regionTree);
        regionTreeViewer.setContentProvider(new ITreeContentProvider() {
            @Override
            public Object[] getElements(Object inputElement) {
                return regionMap.keySet().toArray(new String[0]);
            }

            @Override
            public Object[] getChildren(Object parentElement) {
                // Super-region keys return their regions; a Region is not a key, so it gets an
                // empty array and shows as a leaf.
                return regionMap.getOrDefault(parentElement, Collections.emptyList()).toArray();
            }

            @Override
            public Object getParent(Object element) {
                // Rebuilds the parent key from the region itself, which matches the key used when
                // `regionMap` was filled.
                if (element instanceof Region region) {
                    return AWSCloudUtils.getSuperRegion(region);
                }
                return null;
            }

            @Override
            public boolean hasChildren(Object element) {
                // Every String element is a super-region, so it is always shown as expandable,
                // even when the filter hides all its children.
                return element instanceof String;
            }
        });
        regionTreeViewer.setLabelProvider(new CellLabelProvider() {
            @Override
            public void update(ViewerCell cell) {
                Object element = cell.getElement();
                // Super-region rows have no per-column value, so the same name is written into
                // every column.
                if (element instanceof String superRegion) {
                    cell.setText(superRegion);
                }
                if (element instanceof Region region) {
                    if (cell.getColumnIndex() == 0) {
                        cell.setText(region.id());
                    }
                    if (cell.getColumnIndex() == 1) {
                        cell.setText(region.metadata().description());
                    }
                }
            }
        });
        // Keeps a region only if its metadata's partition is the same object as
        // `selectedPartition`. Keeps a super-region if at least one of its regions passes, so
        // empty groups are hidden. Regions without metadata never pass.
        regionTreeViewer.setFilters(new ViewerFilter() {
            @Override
            public boolean select(Viewer viewer, Object parentElement, Object element) {
                if (selectedPartition == null) {
                    return true;
                }
                if (element instanceof Region region) {
                    RegionMetadata metadata = region.metadata();
                    if (metadata != null) {
                        return selectedPartition == metadata.partition();
                    } else {
                        return false;
                    }
                } else {
                    List<Region> regions = regionMap.get(element);
                    if (regions != null) {
                        for (Region region : regions) {
                            RegionMetadata metadata = region.metadata();
                            if (metadata != null && selectedPartition == metadata.partition()) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
            }
        });
        // The input only triggers the content provider; `getElements` ignores it and reads the
        // captured `regionMap`.
        regionTreeViewer.setInput(regionMap);
        regionTreeViewer.expandAll();

        CTabItem regionsTab = new CTabItem(parent, SWT.NONE);
        regionsTab.setText(AwsCloudUIMessages.aws_configurator_tab_item_regions);
        regionsTab.setControl(regionsGroup);

        // Any selection in the tree, including a check-box click, reports a property change.
        regionTree.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> propertyChangeListener.run()));

        // Repacks the region columns on every tab switch, so the widths follow the text whenever
        // the tab is shown.
        parent.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> UIUtils.packColumns(regionTree, true, null)));

    }

    @Override
    public void loadSettings(AWSCloudConfiguration configuration) {
        super.loadSettings(configuration);

        // Redraw is turned off while the credential controls are refilled and turned back on in
        // `finally`, even if loading throws.
        mainGroup.setRedraw(false);
        try {
            Map<String, String> authProperties = new LinkedHashMap<>();
            // Credentials move through a property map: they are written out as properties, then
            // the configurator reads the same map.
            AuthModelAWSAbstract.saveCredentialsToMap(configuration.getDefaultCredentials(), authProperties);
            getDataSourceConfigurator().loadIAMAuthSettings(authProperties);
            getDataSourceConfigurator().updateControls();
        } finally {
            mainGroup.setRedraw(true);
        }

        // The partition is read from the editor's current configuration; with none stored, the
        // first combo entry is shown while `selectedPartition` stays null, so every region is
        // listed.
        selectedPartition = getCurConfiguration().getRegionPartition();
        if (selectedPartition != null) {
            partitionCombo.setText(selectedPartition.name());
        } else {
            partitionCombo.select(0);
        }

        setSelectedRegions(configuration);

        updateSessionActions();
    }

    private void setSelectedRegions(AWSCloudConfiguration configuration) {
        regionTreeViewer.refresh();
        // Level 2 expands each super-region, so its region items exist in the tree widget for the
        // scan below.
        regionTreeViewer.expandToLevel(2);

        // Membership set of stored region ids; lookup is by `Region.id()`, so ids not present in
        // the visible tree are never checked.
        Collection<String> defaultRegions = Set.of(configuration.getDefaultRegions());

        // Scans only top-level items and their direct children, which matches the two-level model,
        // and checks the regions whose id is stored. Filtered-out regions have no items, so they
        // are never checked.
        regionTreeViewer.setCheckedElements(Arrays.stream(regionTreeViewer.getTree().getItems())
            .flatMap(item -> Arrays.stream(item.getItems()))
            .filter(treeItem -> treeItem.getData() instanceof Region)
            .map(treeItem -> (Region) treeItem.getData())
            .filter(region -> defaultRegions.contains(region.id()))
            .toArray());
    }

    @Override
    public void saveSettings(AWSCloudConfiguration configuration) {
        super.saveSettings(configuration);

        Map<String, String> authProperties = new LinkedHashMap<>();
        getDataSourceConfigurator().saveIAMAuthSettings(authProperties);
        AuthModelAWSAbstract.loadCredentialsFromMap(configuration.getDefaultCredentials(), authProperties);

        // The container viewer also checks or grays super-region nodes, so only Region elements
        // are kept. Example: checking a whole group stores just the ids of its visible regions.
        String[] defaultRegions = Arrays.stream(regionTreeViewer.getCheckedElements())
            .filter(o -> o instanceof Region)
            .map(o -> (Region) o)
            .map(Region::id)
            .toArray(String[]::new);
        configuration.setDefaultRegions(defaultRegions);
        configuration.setRegionPartition(selectedPartition);
        // A sub-page is applied only if its page object and control were created; otherwise its
        // settings are left as they are.
        if (smPage != null && smPage.getControl() != null) {
            smPage.performApply();
        }
        if (s3Page != null && s3Page.getControl() != null) {
            s3Page.performApply();
        }
    }

    @Override
    public void resetSettings(AWSCloudConfiguration configuration) {

    }

}
