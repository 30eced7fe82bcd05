/*
 * Base activity that turns on the action bar's Up button, closes itself when the user-logout
 * broadcast arrives, and reports pause and resume to MobclickAgent. It also offers helpers for a
 * custom title bar, title buttons and the soft keyboard. The logout receiver is registered in
 * onCreate and unregistered in onDestroy, in both cases only while finishOnLogout is true.
 * onCreateOptionsMenu publishes its inflated more item through the static moreItem, so
 * setActionBarShowMenu can change that icon from anywhere; onDestroy clears the static only if it
 * still holds this activity's own item. A subclass must call setActionBarMenu before the menu is
 * built for the menu to appear.
 */
package com.bravovex.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravovex.R;
import com.bravovex.ui.base.NotificationConstants;
import com.umeng.analytics.MobclickAgent;

public class CommonUI extends Activity {
    /**
     * Set only when finishOnLogout was true in onCreate; it is null otherwise, and again after
     * onDestroy unregisters it.
     */
    private BroadcastReceiver logoutReceiver;
    /**
     * Read in onCreate and onDestroy, so a subclass must set it false before super.onCreate runs,
     * for example in a field initializer, to keep the receiver from being registered.
     */
    protected boolean finishOnLogout = true;
    /**
     * Static, so it is shared by every instance and holds the item from whichever activity built
     * its options menu most recently, until that activity is destroyed.
     */
    public static MenuItem moreItem;
    /**
     * The more item this activity inflated, kept so onDestroy can tell whether the shared moreItem
     * still belongs to it.
     */
    private MenuItem ownMoreItem;
    /**
     * Icon for the more item: 0 means no menu is inflated, 1 means the item is shown with no icon,
     * and any other value is used as the icon resource.
     */
    private int resId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NotificationConstants.ACTION_USER_LOGOUT);
        if (finishOnLogout) {
            logoutReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    CommonUI.this.finish();
                }
            };

            registerReceiver(logoutReceiver, intentFilter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (finishOnLogout && logoutReceiver != null) {
            unregisterReceiver(logoutReceiver);
            logoutReceiver = null;
        }
        // Another activity may have built its menu later and replaced moreItem; clearing it in
        // that case would cut that activity off from setActionBarShowMenu.
        if (moreItem != null && moreItem == ownMoreItem) {
            moreItem = null;
        }
        ownMoreItem = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            // The Up arrow enabled in onCreate just closes this activity; it does not navigate to
            // a parent.
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * With no action bar this falls back to a TextView with id title in the content view and makes
     * it visible; if neither exists, the call does nothing.
     */
    public void setTitle(String title) {
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setTitle(title);
        } else {
            TextView tv = (TextView) this.findViewById(R.id.title);
            if (tv != null) {
                tv.setText(title);
                tv.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void setTitle(int titleId) {
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setTitle(titleId);
        } else {
            // The string is resolved here so that the String overload can apply the TextView
            // fallback.
            String title = getString(titleId);
            if (title != null) {
                setTitle(title);
            }
        }
    }

    /**
     * Only stores the id. It takes effect the next time onCreateOptionsMenu runs, so calling it
     * after the menu is built changes nothing until the menu is recreated.
     */
    public void setActionBarMenu(int resId) {
        this.resId = resId;
    }

    /**
     * Acts on whichever activity last built its menu, not necessarily the caller, and does nothing
     * when no menu is registered.
     */
    public static void setActionBarShowMenu(int resId) {
        if (moreItem != null) {
            moreItem.setIcon(resId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (resId != 0) {
            getMenuInflater().inflate(R.menu.action_bar_menu, menu);
            moreItem = menu.findItem(R.id.action_more);
            ownMoreItem = moreItem;
            // Example: resId 1 clears the icon through setIcon(0), while a drawable id such as any
            // other non-zero value becomes the icon.
            if (resId == 1) {
                moreItem.setIcon(0);
            } else {
                moreItem.setIcon(resId);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Requires a title_wrapper RelativeLayout in the current layout; the whole wrapper becomes
     * clickable, and a tap on it runs onBack.
     */
    public void enableTitleBack() {
        RelativeLayout view = (RelativeLayout) this.findViewById(R.id.title_wrapper);
        view.setClickable(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });
    }

    /**
     * Hides the whole title bar rather than only undoing the click handler set by enableTitleBack.
     */
    public void disableTitleBack() {
        RelativeLayout view = (RelativeLayout) this.findViewById(R.id.title_wrapper);
        view.setVisibility(View.GONE);
    }

    public void enableRightImageButton(int resId, View.OnClickListener listener) {
        ImageButton btn = (ImageButton) this.findViewById(R.id.title_right_image_btn);
        if (btn != null) {
            btn.setOnClickListener(listener);
            btn.setImageResource(resId);
            btn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs the normal Back handling; any Exception it throws is swallowed, so a title tap does not
     * propagate it.
     */
    protected void onBack() {
        try {
            super.onBackPressed();
        } catch (Exception e) {
            // ignore
        }

    }

    /**
     * Returns the button, or null when the id is not in the layout, so callers can change it
     * further.
     */
    protected Button enableTitleButton(int id, View.OnClickListener ll) {
        Button button = (Button) this.findViewById(id);
        if (button != null) {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(ll);
        }
        return button;
    }

    /**
     * Builds on the two-argument version, then sets the label from textId.
     */
    protected void enableTitleButton(int id, android.view.View.OnClickListener ll, int textId) {
        Button button = enableTitleButton(id, ll);
        if (button != null) {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(ll);
            String str = getString(textId);
            if (str != null) {
                button.setText(str);
            }
        }

    }

    /**
     * Posts the work so that it runs after the current callback returns. Focus is requested before
     * showSoftInput so the keyboard targets this field. A null field makes the posted work a
     * no-op.
     */
    protected void showKeyboard(final EditText edit) {
        Handler handler = new Handler();
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (edit != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    edit.requestFocus();
                    imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    /**
     * Also posted. It hides the keyboard through the field's window token, and only when the input
     * method manager reports that it is active.
     */
    protected void hideKeyboard(final EditText edit) {
        Handler handler = new Handler();
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (edit != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
                    }
                }
            }
        });
    }

    /**
     * super is not called, so nothing, not even the views' own state, is written into outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // do nothing to save instance
    }
}
