/*
 * Holds what an AWS cloud is built from: default credentials, default regions, an optional region
 * partition, an all-regions flag, and optional S3 and Secrets Manager settings. The credentials
 * object is final and is edited in place through its getter; AWSCloud reads it along with the
 * first default region.
 */
package com.renritor.cloud.aws;

import com.renritor.cloud.model.CPCloudConfiguration;
import com.renritor.net.auth.aws.AuthModelAWSCredentials;

import software.amazon.awssdk.regions.PartitionMetadata;

/**
 * AWS cloud configuration: credentials, regions and per-service settings.
 */
public class AWSCloudConfiguration extends CPCloudConfiguration {
    private final AuthModelAWSCredentials defaultCredentials = new AuthModelAWSCredentials();
    /**
     * An empty array makes AWSCloud.testConnection call STS in us-east-1.
     */
    private String[] defaultRegions = new String[0];
    /**
     * Null means no partition limit, so AWSCloudUtils.getAllRegions lists every SDK region.
     */
    private PartitionMetadata regionPartition;
    private boolean readAllRegions;
    /**
     * Both service settings stay null until set; nothing here falls back to
     * AWSSecretManagerConfiguration.DEFAULT_CONFIGURATION.
     */
    private AWSS3Configuration s3Configuration;
    private AWSSecretManagerConfiguration secretManagerConfiguration;

    public AuthModelAWSCredentials getDefaultCredentials() {
        return defaultCredentials;
    }

    /**
     * Never null.
     */
    public String[] getDefaultRegions() {
        return defaultRegions;
    }

    public void setDefaultRegions(String[] defaultRegions) {
        this.defaultRegions = defaultRegions;
    }

    /**
     * Null when the regions are not limited to one partition.
     */
    public PartitionMetadata getRegionPartition() {
        return regionPartition;
    }

    public void setRegionPartition(PartitionMetadata regionPartition) {
        this.regionPartition = regionPartition;
    }

    public boolean isReadAllRegions() {
        return readAllRegions;
    }

    public void setReadAllRegions(boolean readAllRegions) {
        this.readAllRegions = readAllRegions;
    }

    public AWSS3Configuration getS3Configuration() {
        return s3Configuration;
    }

    public void setS3CustomConfiguration(AWSS3Configuration s3Configuration) {
        this.s3Configuration = s3Configuration;
    }

    public AWSSecretManagerConfiguration getSecretManagerConfiguration() {
        return secretManagerConfiguration;
    }

    public void setSecretManagerConfiguration(AWSSecretManagerConfiguration secretManagerConfiguration) {
        this.secretManagerConfiguration = secretManagerConfiguration;
    }
}
