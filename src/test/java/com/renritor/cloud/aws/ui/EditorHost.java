/*
 * Hosts one configurator in its own shell and keeps okEnabled equal to its completeness. Tests can
 * look up controls by type, label or text and fire the events a user would. The static block runs
 * once per class load, before any shell exists.
 */
package com.renritor.cloud.aws.ui;

import awsstandin.AwsStandIn;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.jkiss.dbeaver.ui.IObjectPropertyConfigurator;

/**
 * Plays the host's part as the example does, with the AWS stand-in behind the SDK's endpoint
 * setting, and acts on the editor's controls as a user would.
 */
class EditorHost {
    static final Display display = Display.getDefault();

    static {
        try {
            // aws.endpointUrl is the AWS SDK's global endpoint override, so clients built later by
            // the code under test send requests to AwsStandIn.
            System.setProperty("aws.endpointUrl", AwsStandIn.start().getEndpoint());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    final Shell shell = new Shell(display);
    boolean okEnabled;

    <O, S> EditorHost(IObjectPropertyConfigurator<O, S> configurator, O object, S settings, boolean grid) {
        // grid picks a two-column GridLayout for configurators that place label-and-field pairs
        // directly in the parent; otherwise the control fills the shell.
        shell.setLayout(grid ? new GridLayout(2, false) : new FillLayout());
        configurator.createControl(shell, object, () -> okEnabled = configurator.isComplete());
        configurator.loadSettings(settings);
        // Rechecked after loading, because a load that changes no control fires no callback.
        okEnabled = configurator.isComplete();
        shell.pack();
        shell.open();
    }

    <T extends Widget> List<T> find(Class<T> type) {
        return collect(shell, type, new ArrayList<>());
    }

    /**
     * Depth-first with each parent before its children, so find lists widgets in creation order
     * and get(0) is the first in that walk.
     */
    private static <T extends Widget> List<T> collect(Composite composite, Class<T> type, List<T> found) {
        for (Control child : composite.getChildren()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Composite nested) {
                collect(nested, type, found);
            }
        }
        return found;
    }

    /**
     * The control that follows the label with this text.
     */
    <T extends Control> T field(String label, Class<T> type) {
        Label found = find(Label.class).stream().filter(l -> label.equals(l.getText())).findFirst().orElseThrow();
        List<Control> siblings = Arrays.asList(found.getParent().getChildren());
        // Relies on each label being created just before its control in the same parent. A label
        // that has no next sibling throws IndexOutOfBoundsException, and a sibling of another type
        // throws ClassCastException.
        return type.cast(siblings.get(siblings.indexOf(found) + 1));
    }

    Button button(String text) {
        return find(Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    static void select(Widget widget) {
        // Programmatic calls such as Combo.select or setSelection fire no selection event, so
        // listeners are run with an empty Event.
        widget.notifyListeners(SWT.Selection, new Event());
    }

    void selectTab(String title) {
        CTabFolder folder = find(CTabFolder.class).get(0);
        CTabItem tab = Arrays.stream(folder.getItems()).filter(t -> t.getText().equals(title)).findFirst().orElseThrow();
        folder.setSelection(tab);
        Event event = new Event();
        // CTabFolder.setSelection does not notify listeners either; event.item carries the tab for
        // listeners that read it.
        event.item = tab;
        folder.notifyListeners(SWT.Selection, event);
    }

    /**
     * Runs the action and answers the first message box it shows with its default button;
     * returns the box's text.
     */
    static String answerDialog(Runnable action) {
        StringBuilder text = new StringBuilder();
        long deadline = System.currentTimeMillis() + 10_000;
        // Polls every 10 ms for a visible shell whose data is a JFace MessageDialog, and gives up
        // at the 10-second deadline.
        Runnable answer = new Runnable() {
            @Override
            public void run() {
                Shell dialog = Arrays.stream(display.getShells())
                    .filter(s -> s.getData() instanceof MessageDialog && s.isVisible()).findFirst().orElse(null);
                if (dialog != null) {
                    collect(dialog, Label.class, new ArrayList<>()).forEach(l -> text.append(l.getText()));
                    // Selecting the default button closes the dialog, which ends its modal loop
                    // and lets action.run return.
                    select(dialog.getDefaultButton());
                } else if (System.currentTimeMillis() < deadline) {
                    display.timerExec(10, this);
                }
            }
        };
        // Queued before the action, because a modal dialog blocks inside action.run and runs its
        // own event loop, which then executes this poller.
        display.asyncExec(answer);
        action.run();
        // Covers actions that return before their box appears: the display is pumped until text
        // arrives or the deadline passes, and in that case an empty string is returned.
        while (text.length() == 0 && System.currentTimeMillis() < deadline) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return text.toString();
    }
}
