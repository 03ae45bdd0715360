/*
 * Stand-in for the context manager of Amazon's DRM prompt framework, which no registry serves; a
 * prompt gets it injected. Nothing here uses it.
 */
package com.amazon.android.framework.context;

public interface ContextManager {
}
