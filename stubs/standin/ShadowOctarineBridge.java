/*
 * Stand-in for the native engine (not here), on the Java side of its bridge: under Robolectric this
 * shadow takes the place of the engine's JNI entry points in OctarineBridge. Each call is printed and
 * recorded where a test can read it.
 */
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(className = "com.bellemex.terraria.OctarineBridge")
public class ShadowOctarineBridge {
    /** Each SKU, or "FAILED", that the engine was told of. */
    public static final List<String> purchases = Collections.synchronizedList(new ArrayList<String>());
    public static final AtomicInteger googleLoggedInEvents = new AtomicInteger();

    @Implementation
    protected static void nativeOnPurchase(String sku) {
        System.out.println("[engine] nativeOnPurchase: " + sku);
        purchases.add(sku);
    }

    @Implementation
    protected static void nativeGoogleLoggedInEvent() {
        System.out.println("[engine] nativeGoogleLoggedInEvent");
        googleLoggedInEvents.incrementAndGet();
    }
}
