/*
 * Stand-in for the content of a prompt in Amazon's DRM prompt framework, which no registry serves.
 */
package com.amazon.android.framework.prompt;

public class PromptContent {
}
