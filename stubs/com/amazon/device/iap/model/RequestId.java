/*
 * Stand-in for Amazon's in-app purchasing model (see com.amazon.device.iap.PurchasingService): a request id, unique in this run.
 */
package com.amazon.device.iap.model;

import java.util.concurrent.atomic.AtomicLong;

public final class RequestId {
    private static final AtomicLong next = new AtomicLong();
    private final long id = next.incrementAndGet();

    @Override
    public String toString() {
        return "request-" + id;
    }
}
