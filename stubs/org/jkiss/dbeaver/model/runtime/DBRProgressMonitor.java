// Stand-in for the host platform's progress monitor (the host is not available here).
package org.jkiss.dbeaver.model.runtime;

public interface DBRProgressMonitor {
    void beginTask(String name, int totalWork);

    void subTask(String name);

    boolean isCanceled();

    void done();
}
