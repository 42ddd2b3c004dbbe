package net.taltania.imifi.activity;

import android.support.v4.app.FragmentActivity;

/**
 * Superclass of the app's screens: a support FragmentActivity, so that screens holding pagers of
 * fragments can call getSupportFragmentManager().
 */
public class BaseActivity extends FragmentActivity {
}
