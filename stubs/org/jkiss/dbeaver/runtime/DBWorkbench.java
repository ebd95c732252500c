// Stand-in for the host platform's workbench (the host is not available here).
package org.jkiss.dbeaver.runtime;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class DBWorkbench {
    /** The host's setting for distributed mode: the system property renritor.distributed. */
    public static boolean isDistributed() {
        return Boolean.getBoolean("renritor.distributed");
    }

    public static PlatformUI getPlatformUI() {
        return new PlatformUI();
    }

    public static class PlatformUI {
        public void showError(String title, String message, Throwable error) {
            MessageDialog.openError(Display.getDefault().getActiveShell(), title, message + ":\n" + error.getMessage());
        }
    }
}
