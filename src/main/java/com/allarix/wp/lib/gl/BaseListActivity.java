package com.allarix.wp.lib.gl;

import android.app.ListActivity;

/**
 * The list screen that the theme manager is built on.
 */
public class BaseListActivity extends ListActivity {
}
