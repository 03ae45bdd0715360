/*
 * Stand-in for a prompt of Amazon's DRM prompt framework, which no registry serves: a prompt with its
 * content, how long it stays valid and what its action does. Nothing here shows prompts.
 */
package com.amazon.android.framework.prompt;

public abstract class SimplePrompt {
    public SimplePrompt(PromptContent content) {
    }

    protected abstract long getExpirationDurationInSeconds();

    protected abstract void doAction();
}
