package com.renritor.cloud.aws;

import java.util.List;

import software.amazon.awssdk.regions.PartitionMetadata;
import software.amazon.awssdk.regions.Region;

public class AWSCloudUtils {
    /**
     * The SDK's regions, limited to the configuration's partition when it has one.
     */
    public static List<Region> getAllRegions(AWSCloudConfiguration configuration) {
        PartitionMetadata partition = configuration == null ? null : configuration.getRegionPartition();
        return Region.regions().stream()
            .filter(region -> partition == null || region.metadata().partition().id().equals(partition.id()))
            .toList();
    }

    /**
     * The group a region is shown under: the first part of its id, such as "eu" for eu-west-1.
     */
    public static String getSuperRegion(Region region) {
        return region.id().split("-")[0];
    }
}
