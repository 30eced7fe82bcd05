/*
 * Entry activity that either sends a logged-in user straight to MainTabUI or shows a paged guide
 * with login buttons backed by RennAuth, WeiXinAuth and DNQQAuth. onCreate chooses between them. A
 * stored user is set aside when its last-active time is past a fixed lower bound and more than 30
 * days old, when the intent asks for justlogin, or when the intent carries a forced-logout
 * message. For a kept user, the activity refreshes the profile, logs into the EMChatManager chat
 * server and leaves. Otherwise renderUI wires each button to its auth helper, which reports back
 * through an OAuthLoginHandler. A successful login hands the user to the application, fetches
 * contacts if none are stored, opens the main tabs and logs into chat.
 */
package com.bravovex.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.app.BravoVexApplication;
import com.bravovex.base.Preference;
import com.bravovex.common.util.ScreenUtil;
import com.bravovex.datasource.DataSourceListener;
import com.bravovex.model.Contact;
import com.bravovex.model.Message;
import com.bravovex.model.Model;
import com.bravovex.model.Talk;
import com.bravovex.model.User;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.storage.ContactStorage;
import com.bravovex.ui.auth.DNQQAuth;
import com.bravovex.ui.auth.LoginHandler;
import com.bravovex.ui.auth.RennAuth;
import com.bravovex.ui.auth.WeiXinAuth;
import com.bravovex.ui.chat.MessageHistoryService;
import com.bravovex.ui.setting.CustomProgressDialog;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.ywqc.libview.CirclePageIndicator;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.http.Header;

public class LauncherUI extends Activity {
    private static final String TAG = LauncherUI.class.getSimpleName();
    /**
     * Static, so it outlives this activity: reset to false each time renderUI shows the login
     * screen, and set true by gotoMain.
     */
    public static boolean launched = false;
    private ViewPager viewPager;
    protected DNQQAuth qqAuthUI;
    protected WeiXinAuth wxAuthUI;
    private RennAuth rennAuthUI = null;
    /**
     * Auth code from the launching intent. When present, renderUI continues the WeiXinAuth login
     * with it.
     */
    private String code;
    /**
     * Taken from the justlogin extra. It forces the login screen, and in gotoMain it stops
     * MainTabUI from being started unless MainTabUI.destroyed() returns true.
     */
    private boolean justLogin = false;
    /**
     * Message from the FORCE_LOGOUT extra. Non-null means the stored user is logged out and the
     * message is shown in a dialog.
     */
    private String forceLogout = null;
    /**
     * User.current() at the moment the login screen was rendered. onResume compares against it, so
     * a stored user that was only set aside by the age or justlogin rule does not count as a new
     * login.
     */
    private User loginShownFor;
    public static final String FORCE_LOGOUT = "com.bravovex.forceLogout";
    private LinearLayout renrenLoginBtn;
    private LinearLayout wxLoginBtn;
    private LinearLayout qqLoginBtn;
    private CustomProgressDialog loginProgressDialog;
    private Thread t;
    private CirclePageIndicator indicator;
    private int pictureHeight;
    private int screenHight;

    /**
     * One guide page per drawable. PhotoPageAdapter.getCount returns this length, so adding an
     * entry adds a page.
     */
    private int[] images = {R.drawable.launcher_guide_pair, R.drawable.launcher_guide_forum, R.drawable.launcher_guide_profile, R.drawable.launcher_guide_forum_list};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        User user = User.current();
        WXAPIFactory.createWXAPI(this, null).registerApp("YOUR_WEIXIN_APP_ID");   //将该app注册到微信
        Intent intent = getIntent();
        code = intent.getStringExtra("code");

        String result = intent.getStringExtra("result");
        if (result != null) {
            if (result.equals(getString(R.string.errcode_cancel))) {
                if (loginProgressDialog != null) {
                    loginProgressDialog.dismiss();
                }
            }
        }
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            justLogin = bundle.getBoolean("justlogin", false);
            forceLogout = bundle.getString(FORCE_LOGOUT);
        }

        // Both values are in seconds: the stored last-active time and the current time.
        int preDate = Preference.getLastActive();
        int newDate = (int) (System.currentTimeMillis() / 1000);

        // 60*60*24*30 = 2592000 s, that is 30 days. Example: with preDate above the lower bound
        // and newDate 2592001 s later, login is required again. A preDate at or below the bound
        // skips the age test entirely, and justLogin forces the login screen either way.
        if (((preDate > 1393483960) && (newDate - preDate)> 60*60*24*30) || justLogin) {
            // Only the local variable is cleared and the stored user is kept, which is why
            // loginShownFor is read again from User.current() below.
            user = null;
            Toast.makeText(LauncherUI.this, R.string.need_login_again, Toast.LENGTH_LONG).show();
        }

        if (forceLogout != null) {
            // Unlike the age rule, this actually calls User.logout rather than only dropping the
            // local reference.
            User.logout();
            user = null;

            new AlertDialog.Builder(this)
                    .setTitle(R.string.force_logout_warning)
                    .setMessage(forceLogout)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }

        if (user != null) {
            Log.d(TAG, "用户已登录：" + user.toJSON());
            // if around one days  do trace
            if ((preDate > 1393483960) && (newDate - preDate) > 84600) {
                Api.get()
                        .trace(null);
            }

            // Profile refresh and chat login are started before gotoMain finishes this activity;
            // their results come back through callbacks.
            updateProfile();
            loginEm();

            // false leaves the whether extra off the intent to MainTabUI, unlike the path taken
            // after a fresh login.
            gotoMain(false);
            // 优化，不执行后面渲染
        } else {
            loginShownFor = User.current();
            try {
                // A rendering exception is caught and its stack trace printed, so onCreate still
                // returns normally.
                renderUI();
            } catch (Exception ex) {
                handleException(ex);
            }
        }
    }

    /**
     * Copies only emName, emPassword and permission from the updateProfiles result onto the
     * current user, then stores it with User.current(user); every other local field is kept.
     * Errors and failures are only logged.
     */
    private void updateProfile() {
        Api api = Api.get();
        api.updateProfile(new ApiHandler() {
            @Override
            public void onSuccess(ApiResponse resp) {
                String json = resp.getResultString("updateProfiles");
                User u = Model.gson().fromJson(json, User.class);

                User user = User.current();
                user.emName = u.emName;
                user.emPassword = u.emPassword;
                user.permission = u.permission;

                User.current(user);
            }

            @Override
            public void onError(ApiResponse resp) {
                Log.d("main", resp.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.d("main", error.toString());
            }

            @Override
            public void onNetworkFailre() {
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Asks the server for chat credentials, saves them on the current user, then logs into chat
     * with them. Error, failure and network callbacks do nothing, which leaves the user without a
     * chat login.
     */
    private void bindEmChat() {
        Api api = Api.get();
        api.bindEmChat(new ApiHandler() {
                           @Override
                           public void onSuccess(ApiResponse resp) {
                               String emName = resp.getResultString("emName");
                               String emPassword = resp.getResultString("emPassword");

                               User user = User.current();
                               user.emName = emName;
                               user.emPassword = emPassword;


                               User.current(user);
                               loginEmChat(emName, emPassword);
                           }

                           @Override
                           public void onError(ApiResponse resp) {
                           }

                           @Override
                           public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                           }

                           @Override
                           public void onNetworkFailre() {
                           }

                           @Override
                           public void onComplete() {
                           }
                       }
        );
    }

    /**
     * Unwraps an InvocationTargetException to read its target's message, then prints the stack
     * trace of the exception that was passed in.
     */
    private static void handleException(Exception e) {
        if (e instanceof java.lang.reflect.InvocationTargetException) {
            Throwable targetEx = ((java.lang.reflect.InvocationTargetException) e).getTargetException();
            String message = "Null message exception";
            if (targetEx != null) {
                message = targetEx.getMessage();
            }
        } else {
            String message = e.getMessage();
        }
        e.printStackTrace();
    }

    /**
     * Once a user exists, for example after a login finished elsewhere, returning here closes the
     * launcher, unless it is the stored user that onCreate asked to log in again. The trace rule
     * is the same 84600 s check as in onCreate.
     */
    @Override
    protected void onResume() {
        User user = User.current();
        int preDate = Preference.getLastActive();
        int newDate = (int) (System.currentTimeMillis() / 1000);
        if (user != null && user != loginShownFor) {
            Log.d(TAG, "用户已登录：" + user.toJSON());

            // if around one days
            if (((preDate > 1393483960) && (newDate - preDate) > 84600)) {
                Api.get()
                        .trace(null);
            }
            // finish() is called before super.onResume, and the rest of this method still runs.
            finish();
        }

        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing the dialog here keeps it from staying attached to the window of a destroyed
        // activity.
        if (loginProgressDialog != null) {
            loginProgressDialog.dismiss();
        }
    }

    /**
     * With a login dialog open, Back dismisses it and consumes the key. Otherwise the key goes to
     * super.onKeyDown.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (loginProgressDialog != null) {
                loginProgressDialog.dismiss();
                loginProgressDialog = null;
                ret = true;
            } else {
                ret = super.onKeyDown(keyCode, event);
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Creates the dialog once and reuses it until it is nulled by a cancel or by Back in
     * onKeyDown. A cancel also calls cancelAuthRequest, so the pending auth helper reports
     * onLoginCanceled.
     */
    CustomProgressDialog getProgressDialog() {
        if (loginProgressDialog == null) {
            loginProgressDialog = new CustomProgressDialog(this);
            loginProgressDialog.setMessage(getString(R.string.login_progress));
            loginProgressDialog.setCancelable(true);
            loginProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    dialogInterface.dismiss();
                    cancelAuthRequest();
                    loginProgressDialog = null;
                }
            });
        }
        return loginProgressDialog;
    }

    /**
     * Must run before any OAuthLoginHandler callback, because those callbacks use the button
     * fields assigned here. The pager and its photo frame are both sized to the full screen height
     * in pixels.
     */
    private void renderUI() {
        setContentView(R.layout.activity_lancher);
        renrenLoginBtn = (LinearLayout) this.findViewById(R.id.btn_renren_login);
        wxLoginBtn = (LinearLayout) this.findViewById(R.id.btn_wx_login);
        qqLoginBtn = (LinearLayout) this.findViewById(R.id.btn_qq_login);

        viewPager = (ViewPager) this.findViewById(R.id.profile_image_pager);
        indicator = (CirclePageIndicator) this.findViewById(R.id.indicator);

        screenHight = ScreenUtil.getScreenHeightInPx(this);

        pictureHeight = screenHight;
        viewPager.getLayoutParams().height = pictureHeight;
        this.findViewById(R.id.photo_frame).getLayoutParams().height = screenHight;

        viewPager.setAdapter(new PhotoPageAdapter());
        indicator.setViewPager(viewPager);

        // WeiXinAuth is created up front because the code path below may need it; the other two
        // helpers are created on first tap.
        if (wxAuthUI == null) {
            wxAuthUI = new WeiXinAuth(this);
        }

        renrenLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rennAuthUI == null) {
                    rennAuthUI = new RennAuth(LauncherUI.this);
                }
                try {
                    // An InflateException from showing the dialog is only logged, so the login
                    // still starts without the dialog.
                    getProgressDialog().show();
                } catch (InflateException ex) {
                    Log.d("launcherUI", ex.toString());
                }
                rennAuthUI.login(new OAuthLoginHandler());
            }
        });
        
        qqLoginBtn.setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View v) {
				
				if (qqAuthUI == null) {
                    qqAuthUI = new DNQQAuth(LauncherUI.this);
                }
                try {
                    getProgressDialog().show();
                } catch (InflateException ex) {
                    Log.d("launcherUI", ex.toString());
                }
                qqAuthUI.login(new OAuthLoginHandler());
			}
		});

        // This button shows no dialog itself; the dialog appears only on the code path below.
        wxLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 微信
                wxAuthUI.loginSend(new OAuthLoginHandler());
            }
        });

        // With a code extra, the WeiXinAuth login continues: doAuthLogin gets the code first, then
        // login is given a new handler.
        if (wxAuthUI != null && code != null) {
            try {
                getProgressDialog().show();
            } catch (InflateException ex) {
                Log.d("launcherUI", ex.toString());
            }
            wxAuthUI.doAuthLogin(code);
            wxAuthUI.login(new OAuthLoginHandler());
        }

        if (forceLogout != null) {
        }

        // Shared state is reset each time the login screen is shown: the bound flag set false,
        // launched set false, and the dialog list cleared.
        Preference.setBoundSuccess(false);
        launched = false;
        Talk.clearDialogList();

        // The first-launch request is sent once; the preference is set before the request, so a
        // later launch does not repeat it.
        if (Preference.getFirstTimeLaunch()) {
            Preference.setFirstTimeLaunch();
            Api.get().firstTimeLaunch();
        }

    }

    /**
     * Requires a current user. Without stored chat credentials it binds first, and bindEmChat logs
     * in on success; otherwise it logs in directly with the stored name and password.
     */
    private void loginEm() {
        User user = User.current();
            
        if (user.emName == null || user.emPassword == null) {
                // 绑定IM
                bindEmChat();
        } else {
                loginEmChat(user.emName, user.emPassword);
        }
    }

    private void loginEmChat(String userName, String password) {
        // On success, the work switches to the UI thread to load conversations. It then queries
        // stored messages on a new thread and starts MessageHistoryService only if at least one
        // exists. Errors are only logged.
        EMChatManager.getInstance().login(userName, password, new EMCallBack() {

            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EMChatManager.getInstance().loadAllConversations();
                        Log.d("main", "登陆聊天服务器成功！");

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                List<Message> list = Message.storage().queryAll();
                                if(list.size() != 0) {
                                    startService(new Intent(LauncherUI.this, MessageHistoryService.class));
                                }
                            }
                        }).start();
                    }
                });

            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, String message) {
                Log.d("main", "登陆聊天服务器失败！");
            }
        });
    }

    /**
     * Only the first helper that has a pending handler is notified, checked in the order DNQQAuth,
     * WeiXinAuth, RennAuth. Only the WeiXinAuth branch dismisses the dialog itself.
     */
    protected void cancelAuthRequest() {
        if (qqAuthUI != null && qqAuthUI.handler != null) {
            qqAuthUI.handler.onLoginCanceled();
        } else if (wxAuthUI != null && wxAuthUI.handler != null) {
            if (loginProgressDialog != null) {
                loginProgressDialog.dismiss();
            }
            wxAuthUI.handler.onLoginCanceled();
        } else if (rennAuthUI != null && rennAuthUI.handler != null) {
            rennAuthUI.handler.onLoginCanceled();
        }
    }

    /**
     * With justLogin set, MainTabUI is started only if MainTabUI.destroyed() returns true;
     * otherwise this activity just finishes. All launch extras are copied onto the new intent, and
     * the whether extra is added when the argument is true.
     */
    private void gotoMain(boolean whether) {
        if (!justLogin || MainTabUI.destroyed()) {
            Bundle bundle = getIntent().getExtras();
            Intent intent = new Intent(this, MainTabUI.class);

            if (whether) {
                intent.putExtra("whether", true);
            }

            if (bundle != null) {
                intent.putExtras(bundle);
            }
            startActivity(intent);
        }
        launched = true;
        finish();
    }

    /**
     * Stored contacts are queried on a new thread, and getContactList is called only when none
     * exist. gotoMain then finishes this activity without waiting for that check.
     */
    private void onLoginSuccess(User user) {
        BravoVexApplication.instance()
                .onLoginSuccess(user);

        new Thread(new Runnable() {
                @Override
                public void run() {
                        List<Contact> contacts = ContactStorage.query();
                        if (contacts.size() == 0) {
                                getContactList();
                        }
                }
        }).start();

        gotoMain(true);
    }

    /**
     * Inserts each non-null contact from the contacts result. A null or empty array inserts
     * nothing, and errors are only logged.
     */
    private void getContactList() {
            Api api = Api.get();
            api.getAllContactList(new ApiHandler() {
                            @Override
                            public void onSuccess(ApiResponse resp) {
                                    String dialogsJSON = resp.getResultString("contacts");

                                    Contact[] cons = Model.gson().fromJson(dialogsJSON, Contact[].class);
                                    if (cons != null && cons.length > 0) {
                                            for (int i = 0; i < cons.length; i++) {
                                                    Contact contact = cons[i];
                                                    if (contact != null) {
                                                            contact.insert();
                                                    }
                                            }
                                    }
                            }

                            @Override
                            public void onError(ApiResponse resp) {
                                    Log.d("", resp.toString());
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers,
                                                            byte[] responseBody, Throwable error) {
                                    Log.d("", error.toString());
                            }

                            @Override
                            public void onNetworkFailre() {
                                    Log.d("", "networkfailre");
                            }

                            @Override
                            public void onComplete() {
                            }
                    });
    }



    /**
     * A new instance is passed to each login call, and its callbacks update this activity's
     * buttons and dialog. Only the Renren and WeChat buttons are toggled; qqLoginBtn is never
     * changed here.
     */
    private class OAuthLoginHandler implements LoginHandler {
        @Override
        public void onOpenAuthComplete() {
            renrenLoginBtn.setEnabled(false);
            wxLoginBtn.setEnabled(false);
        }

        @Override
        public void onOpenAuthCanceled() {
            renrenLoginBtn.setEnabled(true);
            wxLoginBtn.setEnabled(true);
            if (loginProgressDialog != null) {
                loginProgressDialog.dismiss();
            }
        }

        @Override
        public void onLoginSuccess(final User user) {
            Log.d(TAG, "用户登录成功：" + user.toJSON());

            // The outer onLoginSuccess runs first; loginEm then reads User.current() to find the
            // chat credentials.
            LauncherUI.this.onLoginSuccess(user);
            loginEm();
        }

        @Override
        public void onLoginFailure(String message) {
            Log.d(TAG, "用户登录失败:" + message);

            Toast.makeText(LauncherUI.this, message, Toast.LENGTH_SHORT).show();
            if (loginProgressDialog != null) {
                loginProgressDialog.dismiss();
            }
            renrenLoginBtn.setEnabled(true);
            wxLoginBtn.setEnabled(true);
        }

        @Override
        public void onLoginCanceled() {
            Log.d(TAG, "用户取消授权:");
            Toast.makeText(LauncherUI.this, R.string.renren_auth_cancel, Toast.LENGTH_SHORT).show();
            if (loginProgressDialog != null) {
                loginProgressDialog.dismiss();
            }
            renrenLoginBtn.setEnabled(true);
            wxLoginBtn.setEnabled(true);
        }
    }

    /**
     * Maps each fetch or save outcome to a toast. A successful save opens the main screen, and
     * completion dismisses the login dialog.
     */
    private class FetchTalkListener implements DataSourceListener {

        @Override
        public void onFetchNetworkError() {
            Toast.makeText(LauncherUI.this, R.string.network_error, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onFetchServerError() {
            Toast.makeText(LauncherUI.this, R.string.server_error, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onFetchServerError(String message) {
            Toast.makeText(LauncherUI.this, message, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onEmpty() {
            Toast.makeText(LauncherUI.this, R.string.fetch_contacts_empty, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onSaveError() {
            Toast.makeText(LauncherUI.this, R.string.save_contact_error, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onSaveSuccess() {
            gotoMain(true);
        }

        @Override
        public void onComplete() {
            if (loginProgressDialog != null) {
                loginProgressDialog.dismiss();
            }
        }
    }

    /**
     * Builds each guide page on demand from images, wrapping the inflated view in a horizontally
     * centered LinearLayout. That wrapper serves as both the page view and the key object, which
     * is why isViewFromObject compares by identity.
     */
    public class PhotoPageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.length;
        }

        /**
         * Removes the wrapper that instantiateItem added.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // PagerAdapter's default for this overload forwards to the View overload above, which
            // does the removal.
            super.destroyItem(container, position, object);
        }

        @SuppressLint("ResourceAsColor")
        @Override
        public Object instantiateItem(View container, int position) {

            getLayoutInflater();
            View v = LayoutInflater.from(LauncherUI.this).inflate(R.layout.view_launcher_page, null);

            LinearLayout linearLayout = new LinearLayout(LauncherUI.this);
            linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            linearLayout.addView(v);

            ImageView imageView = (ImageView) v.findViewById(R.id.image);
            // position indexes images directly; getCount keeps it between 0 and images.length - 1.
            imageView.setImageResource(images[position]);

            ViewPager.LayoutParams params = new ViewPager.LayoutParams();
            ((ViewPager) container).addView(linearLayout, params);

            return linearLayout;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }
}
