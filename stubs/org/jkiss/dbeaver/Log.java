// Stand-in for the host platform's logger (the host is not available here): writes to java.util.logging.
package org.jkiss.dbeaver;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    private Log(Logger logger) {
        this.logger = logger;
    }

    public static Log getLog(Class<?> type) {
        return new Log(Logger.getLogger(type.getName()));
    }

    public void error(String message, Throwable error) {
        logger.logp(Level.SEVERE, logger.getName(), null, message, error);
    }
}
