/*
 * Stand-in for com.zhy:autolayout's AutoLayoutActivity, which no package registry serves. The two
 * activities use nothing of it but its being an android.app.Activity, so it scales nothing.
 */
package com.zhy.autolayout;

import android.app.Activity;

/**
 * Empty body, unlike the library's class, whose onCreateView swaps in its Auto layouts.
 */
public class AutoLayoutActivity extends Activity {
}
