// Stand-in for the host platform's UI helpers (the host is not available here): the members this
// plug-in calls, built on SWT and JFace.
package org.jkiss.dbeaver.ui;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.jkiss.dbeaver.model.runtime.DBRRunnableContext;
import org.jkiss.dbeaver.runtime.RunnableContextDelegate;
import org.jkiss.utils.CommonUtils;

public class UIUtils {

    public static Composite createComposite(Composite parent, int columns) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(columns, false));
        return composite;
    }

    public static Composite createTitledComposite(Composite parent, String title, int columns, int gridDataStyle) {
        Group group = new Group(parent, SWT.NONE);
        group.setText(title);
        group.setLayout(new GridLayout(columns, false));
        group.setLayoutData(new GridData(gridDataStyle));
        return group;
    }

    public static Combo createLabelCombo(Composite parent, String label, int style) {
        return createLabelCombo(parent, label, null, style);
    }

    public static Combo createLabelCombo(Composite parent, String label, String toolTip, int style) {
        createControlLabel(parent, label).setToolTipText(toolTip);
        Combo combo = new Combo(parent, style);
        combo.setToolTipText(toolTip);
        combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return combo;
    }

    public static Text createLabelText(Composite parent, String label, String value) {
        return createLabelText(parent, label, value, SWT.BORDER);
    }

    public static Text createLabelText(Composite parent, String label, String value, int style) {
        createControlLabel(parent, label);
        Text text = new Text(parent, style);
        text.setText(CommonUtils.notEmpty(value));
        text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return text;
    }

    private static Label createControlLabel(Composite parent, String label) {
        Label controlLabel = new Label(parent, SWT.NONE);
        controlLabel.setText(label);
        return controlLabel;
    }

    public static Button createCheckbox(Composite parent, String label, boolean checked) {
        Button checkbox = new Button(parent, SWT.CHECK);
        checkbox.setText(label);
        checkbox.setSelection(checked);
        return checkbox;
    }

    public static Button createCheckbox(Composite parent, String label, String toolTip, boolean checked, int horizontalSpan) {
        Button checkbox = createCheckbox(parent, label, checked);
        checkbox.setToolTipText(toolTip);
        GridData gd = new GridData();
        gd.horizontalSpan = horizontalSpan;
        checkbox.setLayoutData(gd);
        return checkbox;
    }

    public static Control createInfoLabel(Composite parent, String text) {
        Label label = new Label(parent, SWT.WRAP);
        label.setText(text);
        return label;
    }

    public static Control createInfoLabel(Composite parent, String text, int gridDataStyle, int horizontalSpan) {
        Control label = createInfoLabel(parent, text);
        GridData gd = new GridData(gridDataStyle);
        gd.horizontalSpan = horizontalSpan;
        label.setLayoutData(gd);
        return label;
    }

    public static Label createEmptyLabel(Composite parent, int horizontalSpan, int verticalSpan) {
        Label label = new Label(parent, SWT.NONE);
        GridData gd = new GridData();
        gd.horizontalSpan = horizontalSpan;
        gd.verticalSpan = verticalSpan;
        label.setLayoutData(gd);
        return label;
    }

    public static Button createDialogButton(Composite parent, String label, SelectionListener listener) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(label);
        button.addSelectionListener(listener);
        return button;
    }

    public static TreeColumn createTreeColumn(Tree tree, int style, String text) {
        TreeColumn column = new TreeColumn(tree, style);
        column.setText(text);
        tree.setHeaderVisible(true);
        return column;
    }

    /**
     * Packs every column; with fit, the last column takes the width left over. Ratios are not
     * supported here.
     */
    public static void packColumns(Tree tree, boolean fit, float[] ratios) {
        int totalWidth = 0;
        for (TreeColumn column : tree.getColumns()) {
            column.pack();
            totalWidth += column.getWidth();
        }
        int spare = tree.getClientArea().width - totalWidth;
        if (fit && spare > 0 && tree.getColumnCount() > 0) {
            TreeColumn last = tree.getColumn(tree.getColumnCount() - 1);
            last.setWidth(last.getWidth() + spare);
        }
    }

    public static int getFontHeight(Control control) {
        GC gc = new GC(control);
        try {
            return gc.getFontMetrics().getHeight();
        } finally {
            gc.dispose();
        }
    }

    public static DBRRunnableContext getDialogRunnableContext() {
        return new RunnableContextDelegate(new ProgressMonitorDialog(Display.getDefault().getActiveShell()));
    }

    public static boolean confirmAction(Shell shell, String title, String question) {
        return MessageDialog.openQuestion(shell, title, question);
    }

    public static void showMessageBox(Shell shell, String title, String message, int iconStyle) {
        // Only the error and warning icons carry over; any other style, such as a question icon,
        // opens as an information dialog. The host's version instead passes the icon style to an
        // SWT message box.
        int kind = iconStyle == SWT.ICON_ERROR ? MessageDialog.ERROR
            : iconStyle == SWT.ICON_WARNING ? MessageDialog.WARNING : MessageDialog.INFORMATION;
        MessageDialog.open(kind, shell != null ? shell : Display.getDefault().getActiveShell(), title, message, SWT.NONE);
    }

    public static void asyncExec(Runnable runnable) {
        Display.getDefault().asyncExec(runnable);
    }
}
