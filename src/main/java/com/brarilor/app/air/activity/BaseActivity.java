/*
 * Base for the app's screens: on creation it registers the activity with ActivityRegistry, passes
 * creation and activity results on to AppDelegateUtil, and makes sure the shared ApiClient exists
 * for subclasses through the apiClient field. It also pads content views for system window insets.
 * setContentView finds an optional top bar, and both setTitle overloads mirror the title into it.
 * Subclasses change the inset behaviour through the two boolean hooks at the end.
 */
package com.brarilor.app.air.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.OnApplyWindowInsetsListener;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.view.View;

import com.brarilor.app.air.R;
import com.brarilor.app.commonview.CommonTopbar;
import com.alrotix.utils.AppDelegateUtil;

import unnamed.ActivityRegistry;
import unnamed.ApiClient;

public class BaseActivity extends Activity {
    protected CommonTopbar topBar;
    protected ApiClient apiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the registry sees the activity before the framework's own
        // creation work; the flag comes from the overridable hook, which is false by default.
        ActivityRegistry.register(this,this.isTransparentStatusBar());
        super.onCreate(savedInstanceState);
        AppDelegateUtil.getInstance(this).onCreate(savedInstanceState);
        // getInstance can return null until init has run; the first activity created initialises
        // the client with its context, and later activities reuse the same instance.
        apiClient = ApiClient.getInstance();
        if (apiClient == null) {
            ApiClient.init(this);
            apiClient = ApiClient.getInstance();
        }
        // Pads only the bottom of the root content view by the bottom system inset and returns the
        // insets unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                v.setPadding(0,0,0,insets.getSystemWindowInsetBottom());
                v.setClipToOutline(false);
                return insets;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppDelegateUtil.getInstance(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // topBar is null until setContentView finds one, so early or bar-less titles only reach
        // the window title.
        if (topBar != null) topBar.setTitle(title);
    }

    @Override
    public void setTitle(int resid) {
        super.setTitle(resid);
        if (topBar != null) topBar.setTitle(resid);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // R.id.top is tried first and common_topbar_id second; if neither exists, topBar stays
        // null.
        topBar = findViewById(R.id.top);
        if (topBar == null) {
            topBar = findViewById(R.id.common_topbar_id);
        }
        if (topBar != null) topBar.setDefaultTitle(getTitle());
        // When the layout has content_main, that view handles insets instead. Its top padding is
        // the status bar inset only if hasTopPadding is true. The root content padding is reset to
        // zero so the bottom inset is not applied twice. For example, with a bottom inset of 48,
        // content_main gets 48 and android.R.id.content gets 0.
        View mainContent = findViewById(R.id.content_main);
        if (mainContent != null) {
            ViewCompat.setOnApplyWindowInsetsListener(mainContent, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    int statusHeight = hasTopPadding() ? insets.getSystemWindowInsetTop() : 0;
                    v.setPadding(0,statusHeight,0,insets.getSystemWindowInsetBottom());
                    v.setClipToOutline(false);
                    findViewById(android.R.id.content).setPadding(0,0,0,0);
                    return insets;
                }
            });
        }
    }

    /**
     * Hooks for subclasses; both default to false (no transparent status bar, no top padding).
     */
    protected boolean isTransparentStatusBar() {return false;}
    protected boolean hasTopPadding() { return false;}
}
