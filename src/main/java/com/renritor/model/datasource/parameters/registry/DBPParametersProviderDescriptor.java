package com.renritor.model.datasource.parameters.registry;

/**
 * A parameters provider as the registry describes it.
 */
public class DBPParametersProviderDescriptor {
    private final String description;

    public DBPParametersProviderDescriptor(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
