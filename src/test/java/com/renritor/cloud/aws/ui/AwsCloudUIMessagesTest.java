/*
 * Checks by reflection that every public field of AwsCloudUIMessages holds text found in its
 * bundle.
 */
package com.renritor.cloud.aws.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.renritor.cloud.aws.ui.internal.AwsCloudUIMessages;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

class AwsCloudUIMessagesTest {
    @Test
    void everyMessageReadsFromTheBundle() throws IllegalAccessException {
        for (Field field : AwsCloudUIMessages.class.getFields()) {
            // Static fields take a null target; each field's name labels any failing assertion.
            String text = (String) field.get(null);
            assertNotNull(text, field.getName());
            assertFalse(text.startsWith("NLS missing message"), field.getName());
        }
    }
}
