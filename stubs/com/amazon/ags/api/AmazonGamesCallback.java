/*
 * Stand-in for Amazon's GameCircle games API, which no registry serves (see AmazonGamesClient): what initialize answers.
 */
package com.amazon.ags.api;

public interface AmazonGamesCallback {
    void onServiceNotReady(AmazonGamesStatus status);

    void onServiceReady(AmazonGamesClient client);
}
