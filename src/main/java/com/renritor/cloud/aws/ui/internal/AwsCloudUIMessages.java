/*
 * Holds the localized strings for the AWS configurator UI. When the class initializes, NLS fills
 * each public static String field from the properties bundle, using the field's name as the lookup
 * key.
 */
package com.renritor.cloud.aws.ui.internal;

import org.eclipse.osgi.util.NLS;

/**
 * Resource reader.
 */
public class AwsCloudUIMessages extends NLS {
    /**
     * Must match the properties bundle's base name on the classpath, or no field can be filled.
     */
    private static final String BUNDLE_NAME = "com.renritor.cloud.aws.ui.internal.AwsCloudUIMessages"; //$NON-NLS-1$

    /**
     * Each field must stay public, static and non-final, and renaming one changes the bundle key
     * it reads.
     */
    public static String aws_configurator_tree_column_region_id;
    public static String aws_configurator_tree_column_region_name;
    public static String aws_configurator_tab_item_regions;
    public static String aws_configurator_tab_item_secret_manager;
    public static String aws_configurator_s3_custom_endpoint_label;
    public static String aws_configurator_s3_custom_endpoint_tip;
    public static String aws_configurator_s3_use_path_style_label;
    public static String aws_configurator_s3_use_path_style_tip;
    public static String aws_configurator_s3_custom_endpoint_message;
    public static String aws_configurator_checkbox_all_regions;
    public static String aws_configurator_checkbox_all_regions_tip;
    public static String aws_configurator_dialog_button_test_connection;
    public static String aws_configurator_dialog_button_refresh_session;
    public static String aws_configurator_dialog_button_end_session;
    public static String aws_configurator_message_bog_title_success;
    public static String aws_configurator_tab_item_authentication;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, AwsCloudUIMessages.class);
    }
}
