package com.hf.meshdemo.demo;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;

/**
 * Base of every screen; hands the window's action bar to subclasses.
 */
public class BaseMeshActivity extends Activity {
    protected ActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionBar = getActionBar();
    }
}
