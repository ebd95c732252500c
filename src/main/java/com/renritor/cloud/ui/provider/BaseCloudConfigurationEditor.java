/*
 * Base of cloud configuration editors, built as a tab folder whose General tab holds the
 * subclass's auth controls and three action buttons. The host calls createControl, then
 * loadSettings, which only records the configuration. Each action builds a cloud from that
 * configuration through createCloudFromConfiguration, runs on a worker thread and reports in a
 * message box. After every action, updateSessionActions asks the subclass whether a session is
 * open, to enable or disable refresh and end. Subclasses supply the auth configurator, the cloud
 * factory and the session check, and may add tabs or override saveSettings, which does nothing
 * here.
 */
package com.renritor.cloud.ui.provider;

import com.renritor.cloud.model.CPCloud;
import com.renritor.cloud.model.CPCloudConfiguration;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.DBRRunnableContext;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.runtime.RunnableContextDelegate;
import org.jkiss.dbeaver.ui.IObjectPropertyConfigurator;
import org.jkiss.dbeaver.ui.UIUtils;

/**
 * Cloud configuration editor: a general tab with the auth controls and the connection actions,
 * then the tabs that a cloud adds.
 */
public abstract class BaseCloudConfigurationEditor<CLOUD extends CPCloud, CONFIGURATION extends CPCloudConfiguration,
    AUTH extends CloudAuthConfigurator> implements IObjectPropertyConfigurator<Object, CONFIGURATION> {

    /**
     * The action runs on the worker thread and returns the text of the message box.
     */
    private interface CloudAction<CLOUD> {
        String run(CLOUD cloud, DBRProgressMonitor monitor) throws Exception;
    }

    protected Composite mainGroup;
    /**
     * Set only by loadSettings; actions and updateSessionActions read it, so they depend on
     * loadSettings having run.
     */
    private CONFIGURATION curConfiguration;
    private AUTH dataSourceConfigurator;
    private Button refreshSessionButton;
    private Button closeSessionButton;

    protected abstract AUTH createAuthConfigurator(Composite parent, Runnable propertyChangeListener);

    protected abstract CLOUD createCloudFromConfiguration(CONFIGURATION configuration);

    protected abstract boolean isSessionOpen(AUTH configurator, CONFIGURATION configuration);

    @Override
    public void createControl(Composite parent, Object object, Runnable propertyChangeListener) {
        // Tabs are added in the order General, extra, addition, so index 0 selects General.
        CTabFolder configTabs = new CTabFolder(parent, SWT.TOP | SWT.FLAT);
        createGeneralTab(configTabs, propertyChangeListener);
        createExtraTabs(configTabs, propertyChangeListener);
        createAdditionTabs(configTabs);
        configTabs.setSelection(0);
    }

    public void createGeneralTab(CTabFolder parent, Runnable propertyChangeListener) {
        Composite topGroup = UIUtils.createComposite(parent, 1);
        mainGroup = UIUtils.createComposite(topGroup, 2);
        mainGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
        // The auth configurator gets the host's change listener, so its edits make the host
        // re-check isComplete.
        dataSourceConfigurator = createAuthConfigurator(mainGroup, propertyChangeListener);

        // Four columns: a filler label takes the spare width and pushes the three buttons to the
        // right.
        Composite buttons = UIUtils.createComposite(topGroup, 4);
        buttons.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        UIUtils.createEmptyLabel(buttons, 1, 1).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Test connection asks no question, so it saves the fields into the configuration before
        // running.
        createActionButton(buttons, "Test connection", null,
            (cloud, monitor) -> "Cloud connection established successfully: " + cloud.testConnection(monitor));
        refreshSessionButton = createActionButton(buttons, "Refresh session", null,
            (cloud, monitor) -> "Cloud session has been refreshed: " + cloud.refreshSession(monitor));
        // End session asks first and runs on the configuration as last saved. In this class
        // updateSessionActions runs only after an action finishes, so the refresh and end buttons
        // keep their initial state until then.
        closeSessionButton = createActionButton(buttons, "End session", "Are you sure you want to end active SSO session?",
            (cloud, monitor) -> {
                cloud.closeSession(monitor);
                return "Cloud session was terminated";
            });

        CTabItem generalTab = new CTabItem(parent, SWT.NONE);
        generalTab.setText("General");
        generalTab.setControl(topGroup);
    }

    /**
     * An action that asks a question runs on the configuration as last saved; the others save
     * the fields first. The action runs in the background and reports in a message box.
     */
    private Button createActionButton(Composite buttons, String title, String question, CloudAction<CLOUD> action) {
        return UIUtils.createDialogButton(buttons, title, SelectionListener.widgetSelectedAdapter(e -> {
            if (question == null) {
                // With question null, saveSettings writes the fields into curConfiguration first;
                // in this class it does nothing unless a subclass overrides it.
                saveSettings(curConfiguration);
            } else if (!UIUtils.confirmAction(buttons.getShell(), title, question)) {
                return;
            }
            try {
                // fork true runs the action off the UI thread, and cancelable true lets the
                // monitor be canceled; AWSCloud.signIn polls isCanceled.
                getRunnableContext(buttons).run(true, true, monitor -> {
                    monitor.beginTask(title, 1);
                    try {
                        String message = action.run(createCloudFromConfiguration(curConfiguration), monitor);
                        // The message box goes through asyncExec because widgets may only be
                        // touched on the UI thread.
                        UIUtils.asyncExec(() -> UIUtils.showMessageBox(null, title, message, SWT.ICON_INFORMATION));
                    } catch (Exception ex) {
                        // Wrapping the exception lets run rethrow it as InvocationTargetException,
                        // which reaches the handler below.
                        throw new InvocationTargetException(ex);
                    } finally {
                        monitor.done();
                        // Runs after success or failure, so the session buttons follow the session
                        // state either way.
                        UIUtils.asyncExec(this::updateSessionActions);
                    }
                });
            } catch (InvocationTargetException ex) {
                // The error dialog shows the action's own exception, with a title such as "Test
                // connection error".
                DBWorkbench.getPlatformUI().showError(title + " error", "Error during " + title.toLowerCase(), ex.getTargetException());
            } catch (InterruptedException ex) {
                // canceled
            }
        }));
    }

    private static DBRRunnableContext getRunnableContext(Composite composite) {
        // A runnable context stored as the shell's data is preferred, so progress shows inside
        // that window; otherwise a dialog context is used.
        if (composite.getShell().getData() instanceof IRunnableContext runnableContext) {
            return new RunnableContextDelegate(runnableContext);
        }
        return UIUtils.getDialogRunnableContext();
    }

    /**
     * Empty hooks; extra tabs receive the change listener, and addition tabs do not.
     */
    protected void createExtraTabs(CTabFolder configTabs, Runnable propertyChangeListener) {
    }

    protected void createAdditionTabs(CTabFolder configTabs) {
    }

    /**
     * Refresh and end session are enabled only while a session is open.
     */
    protected void updateSessionActions() {
        // The subclass decides from the auth configurator and the current configuration; both must
        // already be set.
        boolean sessionOpen = isSessionOpen(dataSourceConfigurator, curConfiguration);
        refreshSessionButton.setEnabled(sessionOpen);
        closeSessionButton.setEnabled(sessionOpen);
    }

    public CONFIGURATION getCurConfiguration() {
        return curConfiguration;
    }

    public AUTH getDataSourceConfigurator() {
        return dataSourceConfigurator;
    }

    @Override
    public void loadSettings(CONFIGURATION configuration) {
        curConfiguration = configuration;
    }

    @Override
    public void saveSettings(CONFIGURATION configuration) {
    }

    @Override
    public boolean isComplete() {
        // Completeness comes only from the auth configurator; the other tabs do not affect it.
        return dataSourceConfigurator.isComplete();
    }
}
