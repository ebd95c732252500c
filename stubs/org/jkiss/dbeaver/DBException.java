// Stand-in for the host platform's checked exception (the host is not available here).
package org.jkiss.dbeaver;

public class DBException extends Exception {
    public DBException(String message) {
        super(message);
    }
}
