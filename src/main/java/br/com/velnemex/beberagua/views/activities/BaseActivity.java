package br.com.velnemex.beberagua.views.activities;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens: an AppCompatActivity, so they have the support action bar.
 */
public abstract class BaseActivity extends AppCompatActivity {
}
