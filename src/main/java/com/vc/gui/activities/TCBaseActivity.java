package com.vc.gui.activities;

import android.support.v4.app.FragmentActivity;

/**
 * The base of the app's screens.
 */
public abstract class TCBaseActivity extends FragmentActivity {
}
