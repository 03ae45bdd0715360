/*
 * A prompt built on SimplePrompt that shows caller-supplied content, expires a year after it is
 * created, and reports its own simple class name from toString.
 */
package com.amazon.device.iap.internal.b;

import com.amazon.android.framework.context.ContextManager;
import com.amazon.android.framework.prompt.PromptContent;
import com.amazon.android.framework.prompt.SimplePrompt;
import com.amazon.android.framework.resource.Resource;

public class b_2 extends SimplePrompt {
    private static final String a;
    @Resource
    private ContextManager b;
    private final PromptContent c;

    static {
        // This is computed once when the class loads, so toString returns a fixed name rather than
        // anything drawn from the prompt content.
        a = b_2.class.getSimpleName();
    }

    public b_2(PromptContent promptContent) {
        super(promptContent);
        this.c = promptContent;
    }

    // One year
    @Override
    protected long getExpirationDurationInSeconds() {
        // 365 days × 86,400 seconds = 31,536,000.
        return 31536000L;
    }

    @Override
    protected void doAction() {
    }

    @Override
    public String toString() {
        return a;
    }
}
