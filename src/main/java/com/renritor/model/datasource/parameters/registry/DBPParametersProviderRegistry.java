/*
 * Loads the bundled parameters-providers.properties once into a lazily created singleton and turns
 * a provider id into a descriptor carrying that id's description. Ids absent from the file are
 * rejected with a DBException.
 */
package com.renritor.model.datasource.parameters.registry;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.jkiss.dbeaver.DBException;

/**
 * The parameters providers listed in parameters-providers.properties: id = description.
 */
public class DBPParametersProviderRegistry {
    private static DBPParametersProviderRegistry instance;

    private final Properties descriptions = new Properties();

    private DBPParametersProviderRegistry() {
        try (InputStream in = DBPParametersProviderRegistry.class.getResourceAsStream("parameters-providers.properties")) {
            descriptions.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Synchronized so that concurrent first calls build one instance and read the resource once.
     */
    public static synchronized DBPParametersProviderRegistry getInstance() {
        if (instance == null) {
            instance = new DBPParametersProviderRegistry();
        }
        return instance;
    }

    public DBPParametersProviderDescriptor getProviderDescriptor(String id) throws DBException {
        // Properties.getProperty would throw on a null key, so a null id is routed to the same
        // DBException as an unknown one, e.g. "Unknown parameters provider: null".
        String description = id == null ? null : descriptions.getProperty(id);
        if (description == null) {
            throw new DBException("Unknown parameters provider: " + id);
        }
        return new DBPParametersProviderDescriptor(description);
    }
}
