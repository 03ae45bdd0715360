/*
 * Stand-in for Amazon's GameCircle games API, which no registry serves (see AmazonGamesClient): why the service is not ready.
 */
package com.amazon.ags.api;

public enum AmazonGamesStatus {
    CANNOT_INITIALIZE
}
