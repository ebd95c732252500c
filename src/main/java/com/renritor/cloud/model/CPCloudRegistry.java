/*
 * Process-wide list of cloud configurations; adding and looking up both synchronize on the single
 * instance. getConfigurations keeps insertion order and duplicates, so in AwsUIExample
 * AWSCloudConfiguration.class gives aws-main, then aws-china.
 */
package com.renritor.cloud.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The cloud configurations of the workspace, filled by the host as it loads them.
 */
public class CPCloudRegistry {
    private static final CPCloudRegistry instance = new CPCloudRegistry();

    private final List<CPCloudConfiguration> configurations = new ArrayList<>();

    public static CPCloudRegistry getInstance() {
        return instance;
    }

    public synchronized void addConfiguration(CPCloudConfiguration configuration) {
        configurations.add(configuration);
    }

    public synchronized <T extends CPCloudConfiguration> List<T> getConfigurations(Class<T> type) {
        // toList returns an unmodifiable snapshot, so configurations added later do not show up in
        // a list already returned.
        return configurations.stream().filter(type::isInstance).map(type::cast).toList();
    }
}
