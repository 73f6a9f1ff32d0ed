package com.drarolia.burn.activity;

import android.app.Activity;

/**
 * Base of the screens that host no support fragments (splash, browser, about, files, wallet home).
 */
public class BaseActivity extends Activity {
}
