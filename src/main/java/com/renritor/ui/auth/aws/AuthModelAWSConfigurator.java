/*
 * Builds SWT controls for AWS IAM authentication: a read-only type combo plus one group of text
 * fields per type, and moves their values to and from a string property map. createIAMAuthControls
 * must run first, because the other public methods use the widgets it stores, and initAuthTypes
 * must fill the combo before loadIAMAuthSettings can select a type. The fields map ties each text
 * box to its property key, so load and save walk one map, and isComplete tells the groups apart by
 * each field's parent. Every edit runs the caller's listener so the host can recheck isComplete.
 */
package com.renritor.ui.auth.aws;

import com.renritor.cloud.ui.provider.CloudAuthConfigurator;
import com.renritor.net.auth.aws.AuthModelAWSAbstract;
import com.renritor.net.auth.aws.AuthModelAWSCredentials.AuthType;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.utils.CommonUtils;

/**
 * IAM auth controls: an auth type and the fields of that type, edited as string properties.
 */
public class AuthModelAWSConfigurator implements CloudAuthConfigurator {
    /**
     * Indexed by AuthType ordinal.
     */
    private static final String[] AUTH_TYPE_TITLES = {"Access keys", "SSO"};

    private boolean cloudProvided;
    private boolean databaseConfiguration;
    private boolean staticCredentials;

    private Combo authTypeCombo;
    private Composite accessKeysGroup;
    private Composite ssoGroup;
    /**
     * Each field under the property it edits.
     */
    private final Map<String, Text> fields = new LinkedHashMap<>();

    public void setCloudProvided(boolean cloudProvided) {
        this.cloudProvided = cloudProvided;
    }

    public void setDatabaseConfiguration(boolean databaseConfiguration) {
        this.databaseConfiguration = databaseConfiguration;
    }

    /**
     * Limits the auth types to access keys.
     */
    public void setStaticCredentials(boolean staticCredentials) {
        this.staticCredentials = staticCredentials;
    }

    /**
     * Adds the controls to the parent's two-column grid; the listener runs on every change.
     * Every editor here passes false for the last flag, which adds no controls.
     */
    public void createIAMAuthControls(Composite parent, Runnable propertyChangeListener, boolean extended) {
        authTypeCombo = UIUtils.createLabelCombo(parent, "Authentication", SWT.DROP_DOWN | SWT.READ_ONLY);
        // The visible group is updated before the host is notified, so isComplete already sees the
        // new type.
        authTypeCombo.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            updateControls();
            propertyChangeListener.run();
        }));

        accessKeysGroup = createAuthGroup(parent);
        createField(accessKeysGroup, AuthModelAWSAbstract.PROP_ACCESS_KEY_ID, "Access key ID", SWT.BORDER, propertyChangeListener);
        createField(accessKeysGroup, AuthModelAWSAbstract.PROP_SECRET_ACCESS_KEY, "Secret access key", SWT.BORDER | SWT.PASSWORD, propertyChangeListener);

        ssoGroup = createAuthGroup(parent);
        createField(ssoGroup, AuthModelAWSAbstract.PROP_SSO_START_URL, "SSO start URL", SWT.BORDER, propertyChangeListener);
        createField(ssoGroup, AuthModelAWSAbstract.PROP_SSO_REGION, "SSO region", SWT.BORDER, propertyChangeListener);
        createField(ssoGroup, AuthModelAWSAbstract.PROP_SSO_ACCOUNT_ID, "Account ID", SWT.BORDER, propertyChangeListener);
        createField(ssoGroup, AuthModelAWSAbstract.PROP_SSO_ROLE_NAME, "Role name", SWT.BORDER, propertyChangeListener);
    }

    private static Composite createAuthGroup(Composite parent) {
        Composite group = UIUtils.createComposite(parent, 2);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        // Spanning both parent columns puts each group on a row of its own below the
        // label-and-combo row.
        gd.horizontalSpan = 2;
        group.setLayoutData(gd);
        return group;
    }

    private void createField(Composite group, String property, String label, int style, Runnable propertyChangeListener) {
        Text text = UIUtils.createLabelText(group, label, null, style);
        // Fires on every change, including text set by loadIAMAuthSettings.
        text.addModifyListener(e -> propertyChangeListener.run());
        // The LinkedHashMap keeps creation order, so load and save touch the fields in the order
        // they are shown.
        fields.put(property, text);
    }

    public void initAuthTypes() {
        // With static credentials only the first title, "Access keys", is offered, so SSO cannot
        // be chosen from the list.
        authTypeCombo.setItems(staticCredentials ? Arrays.copyOf(AUTH_TYPE_TITLES, 1) : AUTH_TYPE_TITLES);
        authTypeCombo.select(0);
    }

    public void loadIAMAuthSettings(Map<String, String> properties) {
        // AuthType.valueOf throws IllegalArgumentException on a name that is not an enum constant;
        // an absent or empty type selects index 0, access keys.
        String authType = properties.get(AuthModelAWSAbstract.PROP_AUTH_TYPE);
        // A type that is not offered leaves the current choice.
        authTypeCombo.select(CommonUtils.isEmpty(authType) ? 0 : AuthType.valueOf(authType).ordinal());
        // Every field is overwritten, and notEmpty turns a missing property into an empty string,
        // because SWT's setText rejects null.
        fields.forEach((property, text) -> text.setText(CommonUtils.notEmpty(properties.get(property))));
    }

    public void saveIAMAuthSettings(Map<String, String> properties) {
        // The type comes from the combo index, not from stored text, so any index other than SSO's
        // saves ACCESS_KEYS.
        properties.put(AuthModelAWSAbstract.PROP_AUTH_TYPE, (isSSOEnabled() ? AuthType.SSO : AuthType.ACCESS_KEYS).name());
        // Fields of both groups are saved, so values typed for the type that is not chosen also
        // stay in the map.
        fields.forEach((property, text) -> properties.put(property, text.getText()));
    }

    /**
     * Shows only the fields of the chosen auth type.
     */
    public void updateControls() {
        // Hidden groups are also excluded from the grid so they take no space; layout(true, true)
        // then recomputes the parent and all its descendants.
        showGroup(accessKeysGroup, !isSSOEnabled());
        showGroup(ssoGroup, isSSOEnabled());
        accessKeysGroup.getParent().layout(true, true);
    }

    /**
     * The cast holds because createAuthGroup gives each group a GridData.
     */
    private static void showGroup(Composite group, boolean visible) {
        group.setVisible(visible);
        ((GridData) group.getLayoutData()).exclude = !visible;
    }

    public boolean isSSOEnabled() {
        // With no selection the index is -1, which counts as access keys.
        return authTypeCombo.getSelectionIndex() == AuthType.SSO.ordinal();
    }

    /**
     * Complete while every field of the chosen auth type is filled.
     */
    @Override
    public boolean isComplete() {
        // Fields are matched to the chosen group by their parent. For example, with SSO chosen
        // only the four SSO boxes are checked and blank access keys do not matter. isBlank treats
        // whitespace-only text as empty.
        Composite chosenGroup = isSSOEnabled() ? ssoGroup : accessKeysGroup;
        return fields.values().stream()
            .filter(text -> text.getParent() == chosenGroup)
            .noneMatch(text -> text.getText().isBlank());
    }
}
