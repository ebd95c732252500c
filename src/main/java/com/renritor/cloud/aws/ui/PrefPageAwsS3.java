/*
 * Preference page for an AWS configuration's S3 settings: an optional custom endpoint URI and a
 * path-style flag. The flag is enabled only while an endpoint is entered. `loadSettings` keeps the
 * configuration it is given, and `performApply` later writes the widgets back into that same
 * object. It creates the S3 section if the configuration has none.
 */
package com.renritor.cloud.aws.ui;

import com.renritor.cloud.aws.AWSCloudConfiguration;
import com.renritor.cloud.aws.AWSS3Configuration;
import com.renritor.cloud.aws.ui.internal.AwsCloudUIMessages;
import com.renritor.cloud.model.CPCloudConfiguration;

import java.net.URI;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.preferences.AbstractPrefPage;

public class PrefPageAwsS3 extends AbstractPrefPage {
    private static final Log log = Log.getLog(PrefPageAwsS3.class);
    /**
     * Sample URLs for the two S3 addressing styles, placed into the path-style tooltip.
     */
    private static final String PATH_STYLE_URL_EXAMPLE = "http://s3.amazonaws.com/BUCKET/KEY";
    private static final String VIRTUAL_HOSTED_URL_EXAMPLE = "http://BUCKET.s3.amazonaws.com/KEY";

    private AWSCloudConfiguration cloudConfiguration;
    private Text customEndpoint;
    private Button usePathStyle;

    @Override
    protected Control createPreferenceContent(Composite parent) {
        Composite saGroup = new Composite(parent, SWT.NONE);
        saGroup.setLayout(new GridLayout(2, false));

        customEndpoint = UIUtils.createLabelText(saGroup, AwsCloudUIMessages.aws_configurator_s3_custom_endpoint_label, null);
        customEndpoint.setToolTipText(AwsCloudUIMessages.aws_configurator_s3_custom_endpoint_tip);
        customEndpoint.setMessage(AwsCloudUIMessages.aws_configurator_s3_custom_endpoint_message);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalSpan = 2;

        usePathStyle = UIUtils.createCheckbox(saGroup, AwsCloudUIMessages.aws_configurator_s3_use_path_style_label, false);
        usePathStyle.setToolTipText(
                NLS.bind(AwsCloudUIMessages.aws_configurator_s3_use_path_style_tip, PATH_STYLE_URL_EXAMPLE, VIRTUAL_HOSTED_URL_EXAMPLE));
        usePathStyle.setLayoutData(gridData);

        // The path-style box is enabled only while the endpoint text is non-blank; `setText` in
        // `loadSettings` fires this too, so a loaded endpoint enables it.
        customEndpoint.addModifyListener(e -> usePathStyle.setEnabled(!customEndpoint.getText().isBlank()));

        return saGroup;
    }

    public void loadSettings(CPCloudConfiguration cloudConfiguration) {
        // The cast assumes an AWS configuration; null is allowed and leaves the page disabled and
        // unbound.
        this.cloudConfiguration = (AWSCloudConfiguration) cloudConfiguration;
        if (this.cloudConfiguration == null || this.cloudConfiguration.getS3Configuration() == null) {
            usePathStyle.setEnabled(false);
        } else {
            AWSS3Configuration s3Configuration = this.cloudConfiguration.getS3Configuration();
            if (s3Configuration.getCustomEndpoint() != null) {
                customEndpoint.setText(s3Configuration.getCustomEndpoint().toString());
                // The box is only ever checked here, never cleared, so a fresh page starts
                // unchecked.
                if (s3Configuration.isForcePathStyle()) {
                    usePathStyle.setSelection(true);
                }
            } else {
                usePathStyle.setEnabled(false);
            }
        }
    }

    @Override
    protected void performApply() {
        super.performApply();
        // Without a loaded configuration there is nothing to write to.
        if (cloudConfiguration == null) {
            return;
        }
        AWSS3Configuration s3Config = cloudConfiguration.getS3Configuration();
        if (s3Config == null) {
            s3Config = new AWSS3Configuration();
            cloudConfiguration.setS3CustomConfiguration(s3Config);
        }

        // A blank endpoint clears the stored one and returns before the path-style flag is
        // written, so that flag keeps its previous value.
        if (customEndpoint.getText().isBlank()) {
            s3Config.setCustomEndpoint(null);
            return;
        }

        try {
            URI uri = URI.create(customEndpoint.getText().trim());
            s3Config.setCustomEndpoint(uri);
        } catch (Exception e) {
            log.error("Invalid S3 custom endpoint URI: " + customEndpoint.getText(), e);
        }
        // Reached whether or not the URI parsed, so the flag is saved even when the endpoint was
        // rejected.
        s3Config.setForcePathStyle(usePathStyle.getSelection());
    }
}
