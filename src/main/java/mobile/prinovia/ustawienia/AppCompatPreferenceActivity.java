/*
 * Puts the AppCompat action bar on a PreferenceActivity by passing content views, title changes
 * and lifecycle callbacks to one AppCompatDelegate. podajDelegata creates that delegate on first
 * use, and every override reads it only through that getter. onCreate has to install the
 * delegate's view factory and create the delegate before super.onCreate. The callbacks that follow
 * call super first and then forward to the delegate.
 */
package mobile.prinovia.ustawienia;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * PreferenceActivity, która przez AppCompatDelegate wyświetla pasek akcji aplikacji.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    /**
     * Created lazily by podajDelegata and then kept for the activity's lifetime, so all overrides
     * share one delegate and never read the field while it is null.
     */
    private AppCompatDelegate delegat;

    private AppCompatDelegate podajDelegata() {
        if (delegat == null)
            delegat = AppCompatDelegate.create(this, null);
        return delegat;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must run before super.onCreate, because views inflated before it is installed would
        // not pass through AppCompat's view factory.
        podajDelegata().installViewFactory();
        podajDelegata().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        podajDelegata().onPostCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Content goes into the delegate's layout below its action bar rather than straight into
        // the window; the other setContentView overloads and addContentView follow the same route.
        podajDelegata().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        podajDelegata().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        podajDelegata().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        podajDelegata().addContentView(view, params);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Keeps the delegate's action bar title in step with the activity's title.
        podajDelegata().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        podajDelegata().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        podajDelegata().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        podajDelegata().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        podajDelegata().onDestroy();
    }
}
