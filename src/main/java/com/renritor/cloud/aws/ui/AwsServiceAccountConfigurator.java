/*
 * Edits the credentials of an AWS service account through the shared IAM auth controls, in
 * static-credential mode. Loading and saving both go through a string property map: credentials
 * are written into the map and read by the controls, or the other way round. `createControl` must
 * run before load, save or the completeness check, since those use the configurator it creates.
 */
package com.renritor.cloud.aws.ui;

import com.renritor.cloud.aws.AWSCloudConfiguration;
import com.renritor.cloud.aws.AWSCloudServiceAccount;
import com.renritor.net.auth.aws.AuthModelAWSAbstract;
import com.renritor.net.auth.aws.AuthModelAWSCredentials;
import com.renritor.ui.auth.aws.AuthModelAWSConfigurator;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Composite;
import org.jkiss.dbeaver.ui.IObjectPropertyConfigurator;

public class AwsServiceAccountConfigurator implements
    IObjectPropertyConfigurator<AWSCloudConfiguration, AWSCloudServiceAccount> {
    private AuthModelAWSConfigurator authModelAWSConfigurator;
    @Override
    public void createControl(Composite parent, AWSCloudConfiguration object, Runnable propertyChangeListener) {
        authModelAWSConfigurator = new AuthModelAWSConfigurator();
        authModelAWSConfigurator.setStaticCredentials(true);
        authModelAWSConfigurator.setDatabaseConfiguration(false);
        authModelAWSConfigurator.createIAMAuthControls(parent, propertyChangeListener, false);
        authModelAWSConfigurator.initAuthTypes();
        authModelAWSConfigurator.updateControls();
    }

    @Override
    public void loadSettings(AWSCloudServiceAccount awsCloudServiceAccount) {
        Map<String, String> authProperties = new LinkedHashMap<>();
        // Assumes the account's credentials are `AuthModelAWSCredentials`; any other type fails
        // the cast.
        AuthModelAWSAbstract.saveCredentialsToMap((AuthModelAWSCredentials) awsCloudServiceAccount.getCredentials(), authProperties);
        authModelAWSConfigurator.loadIAMAuthSettings(authProperties);
    }

    @Override
    public void saveSettings(AWSCloudServiceAccount awsCloudServiceAccount) {
        Map<String, String> authProperties = new LinkedHashMap<>();
        // The reverse path: the controls write their values into the map, and the account's
        // credentials are then read from it.
        authModelAWSConfigurator.saveIAMAuthSettings(authProperties);
        AuthModelAWSAbstract.loadCredentialsFromMap((AuthModelAWSCredentials) awsCloudServiceAccount.getCredentials(), authProperties);
    }

    @Override
    public void resetSettings(AWSCloudServiceAccount awsCloudServiceAccount) {

    }

    @Override
    public boolean isComplete() {
        // Completeness is left entirely to the auth controls.
        return authModelAWSConfigurator.isComplete();
    }
}
