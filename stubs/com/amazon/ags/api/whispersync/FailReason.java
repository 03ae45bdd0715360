/*
 * Stand-in for Amazon's GameCircle games API, which no registry serves (see AmazonGamesClient): why a sync failed.
 */
package com.amazon.ags.api.whispersync;

public enum FailReason {
    CLIENT_ERROR,
    OFFLINE,
    SERVICE_ERROR,
    WHISPERSYNC_DISABLED
}
