package fr.allarel.prophetes1;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the screen's layout and toolbar, hands the toolbar colours to
 * the screen, and takes Up to the first of the screen's parents that the app declares.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** The screen's title and type, logged when the screen is created. */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the status bar takes the toolbar colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens that Up may lead to, first choice first. */
    public abstract String[] getParentClassNamesArray();

    /** A detail screen goes Up by closing, back to the screen that opened it. */
    protected abstract boolean isDetailActivity();

    /** True when the toolbar shows Up. */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Called once the toolbar colours are known; -1 means no colour. */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int controlColor);

    /** Sets the screen's layout; onCreate calls it right after super.onCreate. */
    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                toolbar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                toolbar.hide();
            }
        }
        Log.i("AndromoActivity", getActivityTypeForAnalytics() + " screen: " + getActivityTitleForAnalytics());
    }

    /**
     * The screen's views are all in place here, so the toolbar colour, the theme's colorPrimary,
     * is handed on; the control colour is left to the screen's theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = -1;
        TypedValue value = new TypedValue();
        if (isToolbarEnabled() && getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            toolbarColor = value.data;
        }
        if (getHandleCustomWindowColor() && toolbarColor != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(toolbarColor);
        }
        onToolbarSwatchReady(toolbarColor, -1);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** The screens' menus end here; every screen passes false for flag, which changes nothing. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        String parent = isDetailActivity() ? null : ParentChecker.findParent(this);
        if (parent != null) {
            startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        finish();
        return true;
    }

    /** Tells whether a screen has a parent to go Up to. */
    public static class ParentChecker {
        public ParentChecker() { }

        /**
         * True when one of the activity's parents is declared in the app. The screens ask for the
         * "material" style, Up as the toolbar's arrow, the only style there is.
         */
        public boolean isReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }

        /** The first parent class name that the app declares, or null. */
        static String findParent(Activity activity) {
            if (activity instanceof AndromoActivity) {
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    Intent intent = new Intent().setClassName(activity, name);
                    if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                        return name;
                    }
                }
            }
            return null;
        }
    }
}
