// Stand-in for the host platform's runnable context over a JFace one (the host is not available here).
package org.jkiss.dbeaver.runtime;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.DBRRunnableContext;
import org.jkiss.dbeaver.model.runtime.DBRRunnableWithProgress;

public class RunnableContextDelegate implements DBRRunnableContext {
    private final IRunnableContext delegate;

    public RunnableContextDelegate(IRunnableContext delegate) {
        this.delegate = delegate;
    }

    @Override
    public void run(boolean fork, boolean cancelable, DBRRunnableWithProgress runnable)
        throws InvocationTargetException, InterruptedException {
        // Each run wraps the JFace monitor in an adapter that passes on only these four calls; the
        // host's own monitor interface also has calls such as worked.
        delegate.run(fork, cancelable, monitor -> runnable.run(new DBRProgressMonitor() {
            @Override
            public void beginTask(String name, int totalWork) {
                monitor.beginTask(name, totalWork);
            }

            @Override
            public void subTask(String name) {
                monitor.subTask(name);
            }

            @Override
            public boolean isCanceled() {
                return monitor.isCanceled();
            }

            @Override
            public void done() {
                monitor.done();
            }
        }));
    }
}
