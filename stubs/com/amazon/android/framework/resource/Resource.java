/*
 * Stand-in for the injection mark of Amazon's DRM prompt framework, which no registry serves: a field
 * that the framework fills.
 */
package com.amazon.android.framework.resource;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Resource {
}
