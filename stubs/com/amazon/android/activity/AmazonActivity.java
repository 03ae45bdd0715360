/*
 * Stand-in for the activity base class of Amazon's DRM wrapper (see com.amazon.android.Kiwi): a plain
 * Activity.
 */
package com.amazon.android.activity;

import android.app.Activity;

public class AmazonActivity extends Activity {
}
