/*
 * Stand-in for Amazon's GameCircle games API, which no registry serves (see AmazonGamesClient): what Whispersync tells the game; each callback does nothing unless overridden.
 */
package com.amazon.ags.api.whispersync;

public abstract class WhispersyncEventListener {
    public void onNewCloudData() {
    }

    public void onDataUploadedToCloud() {
    }

    public void onThrottled() {
    }

    public void onDiskWriteComplete() {
    }

    public void onFirstSynchronize() {
    }

    public void onSyncFailed(FailReason reason) {
    }

    public void onAlreadySynchronized() {
    }
}
