package com.renritor.cloud.ui.provider;

/**
 * The auth controls of a cloud configuration editor.
 */
public interface CloudAuthConfigurator {
    boolean isComplete();
}
