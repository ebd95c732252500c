package com.renritor.cloud.model;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * A cloud reached through its configuration.
 */
public interface CPCloud {
    /**
     * Connects with the configured credentials and returns whom they belong to.
     */
    String testConnection(DBRProgressMonitor monitor) throws DBException;

    /**
     * Renews the active session and returns until when it lasts.
     */
    String refreshSession(DBRProgressMonitor monitor) throws DBException;

    void closeSession(DBRProgressMonitor monitor) throws DBException;
}
