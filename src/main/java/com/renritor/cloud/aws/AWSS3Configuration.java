package com.renritor.cloud.aws;

import java.net.URI;

/**
 * S3 access settings: a custom endpoint and whether buckets are addressed by path.
 */
public class AWSS3Configuration {
    private URI customEndpoint;
    private boolean forcePathStyle;

    public URI getCustomEndpoint() {
        return customEndpoint;
    }

    public void setCustomEndpoint(URI customEndpoint) {
        this.customEndpoint = customEndpoint;
    }

    public boolean isForcePathStyle() {
        return forcePathStyle;
    }

    public void setForcePathStyle(boolean forcePathStyle) {
        this.forcePathStyle = forcePathStyle;
    }
}
