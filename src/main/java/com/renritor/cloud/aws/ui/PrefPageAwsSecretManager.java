/*
 * Shows an editable form for the AWS Secrets Manager settings of a cloud configuration and writes
 * the edits back into that configuration. createPreferenceContent must run first to build the
 * widgets, because loadSettings sets their text directly. loadSettings also stores the
 * configuration in a field, and performApply later reads it back. performApply copies every
 * widget's text into the secret manager settings, creating and attaching those settings if none
 * exist.
 */
package com.renritor.cloud.aws.ui;

import com.renritor.cloud.aws.AWSCloudConfiguration;
import com.renritor.cloud.aws.AWSCloudUtils;
import com.renritor.cloud.aws.AWSSecretManagerConfiguration;
import com.renritor.cloud.model.CPCloudConfiguration;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.preferences.AbstractPrefPage;
import org.jkiss.utils.CommonUtils;

import software.amazon.awssdk.regions.Region;

/**
 * Secrets Manager preferences
 */
public class PrefPageAwsSecretManager extends AbstractPrefPage {

    /**
     * Null until loadSettings runs, and performApply returns without saving while it is null.
     */
    private AWSCloudConfiguration cloudConfiguration;

    private Combo secretsRegionText;
    private Text encryptionKeyText;
    private Text secretPolicyText;
    private Text privateSecretPrefixText;
    private Text roleSecretPrefixText;

    private AWSCloudConfiguration getCloudConfiguration() {
        return cloudConfiguration;
    }

    @Override
    protected Control createPreferenceContent(Composite parent) {

        Composite saGroup = new Composite(parent, SWT.NONE);
        saGroup.setLayout(new GridLayout(2, false));

        Composite smGroup = UIUtils.createTitledComposite(saGroup, "AWS Secret Manager", 2, GridData.FILL_BOTH);
        {
            // DROP_DOWN without READ_ONLY keeps the combo editable, so the user can type a region
            // that is not in the list.
            secretsRegionText = UIUtils.createLabelCombo(smGroup, "Secrets region", SWT.BORDER | SWT.DROP_DOWN);
            // Fills the list from whatever configuration the field holds at this point, which is
            // null if loadSettings has not run yet.
            for (Region region: AWSCloudUtils.getAllRegions(getCloudConfiguration())) {
                secretsRegionText.add(region.toString());
            }

            encryptionKeyText = UIUtils.createLabelText(smGroup, "Encryption key", null);
            secretPolicyText = UIUtils.createLabelText(smGroup, "Secret policy", null, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
            {
                GridData gd = new GridData(GridData.FILL_BOTH);
                // Sizes the policy box to seven text lines, so a 15-pixel font gives a height hint
                // of 105 pixels.
                gd.heightHint = UIUtils.getFontHeight(secretPolicyText) * 7;
                secretPolicyText.setLayoutData(gd);
            }

            privateSecretPrefixText = UIUtils.createLabelText(smGroup, "Private secret prefix", null);
            roleSecretPrefixText = UIUtils.createLabelText(smGroup, "Role secret prefix", null);

            UIUtils.createInfoLabel(smGroup, "You can use this configuration if AWS Secrets Manager was set as default secret controller in the server configuration.", GridData.FILL_HORIZONTAL, 2);
        }

        return saGroup;
    }

    public void loadSettings(CPCloudConfiguration configuration) {
        // Throws ClassCastException if the configuration is not an AWS one.
        this.cloudConfiguration = (AWSCloudConfiguration) configuration;
        var smConfig = this.cloudConfiguration.getSecretManagerConfiguration();
        if (smConfig == null) {
            // The defaults are only displayed and are never attached to the configuration, so
            // performApply later creates a fresh settings object.
            smConfig = AWSSecretManagerConfiguration.DEFAULT_CONFIGURATION;
        }
        secretsRegionText.setText(smConfig.getPrimaryRegion());
        // SWT's Text.setText rejects null, so notEmpty turns a missing value into an empty string.
        encryptionKeyText.setText(CommonUtils.notEmpty(smConfig.getEncryptionKey()));
        secretPolicyText.setText(CommonUtils.notEmpty(smConfig.getResourcePolicy()));
        privateSecretPrefixText.setText(CommonUtils.notEmpty(smConfig.getPrivateSecretPrefix()));
        roleSecretPrefixText.setText(CommonUtils.notEmpty(smConfig.getRoleSecretPrefix()));
    }

    @Override
    protected void performApply() {
        super.performApply();
        // Guards against apply running before loadSettings has supplied a configuration or before
        // the widgets exist.
        if (cloudConfiguration == null || secretsRegionText == null) {
            return;
        }
        var smConfig = cloudConfiguration.getSecretManagerConfiguration();
        if (smConfig == null) {
            smConfig = new AWSSecretManagerConfiguration();
            cloudConfiguration.setSecretManagerConfiguration(smConfig);
        }
        // Empty fields are saved as empty strings, not as null.
        smConfig.setPrimaryRegion(secretsRegionText.getText());
        smConfig.setEncryptionKey(encryptionKeyText.getText());
        smConfig.setResourcePolicy(secretPolicyText.getText());
        smConfig.setPrivateSecretPrefix(privateSecretPrefixText.getText());
        smConfig.setRoleSecretPrefix(roleSecretPrefixText.getText());
    }
}
