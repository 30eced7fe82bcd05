/*
 * Settings screen that ties each toggle row to a stored preference and offers logout, update
 * checking and cache clearing. bindEvents wires every row once at creation and starts an
 * asynchronous cache size lookup whose result lands in clearCacheText. Clearing the cache wipes
 * the WebView cache, the app cache directory and the image loader disk cache, then asks for the
 * size again. Logout, whether from the logout row or the confirmed exit dialog, goes through the
 * server call in logout and only tears down local state and screens on success.
 */
package com.bravovex.ui.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.app.BravoVexApplication;
import com.bravovex.app.update.DefaultUpdateListener;
import com.bravovex.app.update.UpdateManager;
import com.bravovex.app.update.UpdateOptions;
import com.bravovex.app.update.UpdatePeriod;
import com.bravovex.base.Preference;
import com.bravovex.common.util.CommonUtil;
import com.bravovex.common.util.ImageUtil;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.ui.CommonUI;
import com.bravovex.ui.LauncherUI;
import com.bravovex.ui.MainTabUI;
import com.bravovex.ui.base.widget.CustomDialog;
import com.bravovex.ui.chat.ExpandableListTestActivity;

import java.io.File;
import java.lang.reflect.Method;

import org.apache.http.Header;

public class EditSettingUI extends CommonUI {

    private static final String TAG = "EditSettingUI";

    /**
     * Shared between bindEvents, where its label decides whether clearing is needed, and the
     * calCacheSize callback, which rewrites it on the UI thread.
     */
    private TextView clearCacheText;

    /**
     * Replaced on every logout call, so the completion callback dismisses whichever dialog the
     * latest call created.
     */
    private CustomProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate runs, so the value is already in place for anything the
        // base class does during its own creation.
        finishOnLogout = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_setting);
        setTitle(R.string.setting);

        bindEvents();
    }

    @SuppressWarnings("deprecation")
    private void bindEvents() {
        // Each checkbox is made non-clickable and disabled so only its surrounding row can change
        // it; the row handler then keeps box and stored preference in step.
        final CheckBox shouldSendNotificationBox = (CheckBox) findViewById(R.id.checkbox_should_send_notification);
        shouldSendNotificationBox.setClickable(false);
        shouldSendNotificationBox.setEnabled(false);
        if (Preference.getShouldSendNotification()) {
            shouldSendNotificationBox.setChecked(true);
        } else {
            shouldSendNotificationBox.setChecked(false);
        }

        findViewById(R.id.settting_should_send_notification).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads the box's current state rather than the preference, writes the inverse to
                // Preference first, then flips the box, so a tap on an unchecked box stores true
                // and shows it checked.
                boolean checked = shouldSendNotificationBox.isChecked();
                Preference.setShouldSendNotification(!checked);
                shouldSendNotificationBox.setChecked(!checked);
            }
        });

        final CheckBox notificationWithSoundBox = (CheckBox) findViewById(R.id.checkbox_notification_with_sound);
        notificationWithSoundBox.setClickable(false);
        notificationWithSoundBox.setEnabled(false);
        if (Preference.getNotificationWithSound()) {
            notificationWithSoundBox.setChecked(true);
        } else {
            notificationWithSoundBox.setChecked(false);
        }

        findViewById(R.id.settting_notification_with_sound).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean checked = notificationWithSoundBox.isChecked();
                Preference.setNotificationWithSound(!checked);
                notificationWithSoundBox.setChecked(!checked);
            }
        });

        final CheckBox notificationWithVibrateBox = (CheckBox) findViewById(R.id.checkbox_notification_with_vibrate);
        notificationWithVibrateBox.setClickable(false);
        notificationWithVibrateBox.setEnabled(false);
        if (Preference.getNotificationWithVibrate()) {
            notificationWithVibrateBox.setChecked(true);
        } else {
            notificationWithVibrateBox.setChecked(false);
        }
        findViewById(R.id.settting_notification_with_vibrate).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean checked = notificationWithVibrateBox.isChecked();
                Preference.setNotificationWithVibrate(!checked);
                notificationWithVibrateBox.setChecked(!checked);
            }
        });
        // 非wifi时显示小图
        final CheckBox showSmallImageWhenNotWifiBox = (CheckBox) findViewById(R.id.checkbox_show_small_image_when_not_wifi);
        showSmallImageWhenNotWifiBox.setClickable(false);
        showSmallImageWhenNotWifiBox.setEnabled(false);
        if (Preference.getShowSmallImageWhenNotWifi()) {
            showSmallImageWhenNotWifiBox.setChecked(true);
        } else {
            showSmallImageWhenNotWifiBox.setChecked(false);
        }
        findViewById(R.id.settting_show_small_image_when_not_wifi).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean checked = showSmallImageWhenNotWifiBox.isChecked();
                Preference.setShowSmallImageWhenNotWifi(!checked);
                showSmallImageWhenNotWifiBox.setChecked(!checked);
            }
        });
        // 退出
        findViewById(R.id.setting_logout).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    logout();
                }
            });
        // 更新
        findViewById(R.id.check_update).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    checkUpdate();
                }
            });
        // 清除缓存
        clearCacheText = (TextView) findViewById(R.id.clear_cache_text);
        findViewById(R.id.clear_cache).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // The label is compared with a fixed literal; only an exact match counts as an
                    // empty cache and just shows the success toast, while any other text,
                    // including the layout's initial label before the size arrives, runs a real
                    // clear.
                    if (!clearCacheText.getText().toString().equals("清除缓存(0.00M)")) {
                        clearCache();
                    } else {
                        Toast.makeText(EditSettingUI.this,
                                R.string.clear_cache_success, Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            });
        // Runs after clearCacheText is assigned because the size callback writes into it.
        calCacheSize();
        findViewById(R.id.settting_exit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Exit asks for confirmation first; the positive button dismisses the dialog and
                // then takes the same logout path as the logout row.
                CustomDialog.Builder builder = new CustomDialog.Builder(EditSettingUI.this);
                builder.setTitle(R.string.tip);
                builder.setMessage(getString(R.string.edit_load));
                builder.setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                logout();
                            }
                        });

                builder.setNegativeButton(R.string.cancel,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
        });

    }

    /**
     * Steps run in order and any exception or error stops the rest silently, so a failure in
     * trimCache skips the size refresh, the toast and the image disk cache clear.
     */
    protected void clearCache() {
        try {
            new WebView(this).clearCache(true);
            trimCache(this);
            // The size lookup is asynchronous, so the label updates some time after this call
            // returns.
            calCacheSize();
            Toast.makeText(this, R.string.clear_cache_success, Toast.LENGTH_SHORT).show();
            ImageUtil.loader(this).clearDiskCache();
        } catch (Exception e) {
        } catch (Throwable e) {
        }
    }

    /**
     * 计算缓存
     */
    private void calCacheSize() {
        // PackageManager实例
        PackageManager pm = getApplicationContext().getPackageManager();
        try {
            // 获取包的基本信息
            PackageInfo pkg = pm.getPackageInfo(getPackageName(), 0);
            // 反射
            Method method = pm.getClass().getMethod("getPackageSizeInfo",
                    String.class, IPackageStatsObserver.class);
            // 执行回调
            method.invoke(pm, pkg.packageName, new IPackageStatsObserver.Stub() {

                @Override
                public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
                        throws RemoteException {
                    // cacheSize is in bytes and dividing by 1048576 gives megabytes, for example
                    // 3145728 bytes becomes 3.0.
                    final float totalSize = pStats.cacheSize / 1048576.0f;// cacheSize欲获取的缓存大小
                    // The stats observer is called back off the UI thread, so the view update is
                    // posted to it.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            clearCacheText.setText(String.format(
                                    getString(R.string.clear_cache_with_size),
                                    totalSize));
                        }
                    });
                }
            });
        } catch (Exception e) {
            // 如果反射报错那么。。显示初始值
            Log.e(TAG, "getPackageSizeInfo exception", e);
        }
    }

    /**
     * Deletes the whole application cache directory tree, including the directory itself; any
     * exception is swallowed so callers continue.
     */
    public static void trimCache(Context context) {
        try {
            File dir = context.getApplicationContext().getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Recursive depth-first delete: files fall through to delete directly, directories first
     * delete every child and stop with false at the first child that cannot be removed, leaving
     * the rest in place.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                File childDir = new File(dir, children[i]);
                boolean success = deleteDir(childDir);
                if (!success) {
                    return false;
                }
            }
        }
        // For a directory this only succeeds once all children are gone, since delete refuses
        // non-empty directories.
        return dir.delete();
    }

    /**
     * Does nothing at all unless the device is on Wi-Fi; there is no message for other networks.
     */
    private void checkUpdate() {
        if (CommonUtil.networkIsWifi(this)) {
            UpdateManager updateManager = new UpdateManager(this);
            // The check URL carries the installed version code so the server can compare it with
            // the latest release.
            UpdateOptions options = new UpdateOptions.Builder(this)
                    .checkUrl(
                            Api.getServer() + "/service/version?clientType=android&versionCode=" + UpdateManager.getVerCode(this))
                            .updatePeriod(new UpdatePeriod(0)).checkPackageName(true)
                            .build();
            updateManager.check(this, options, new DefaultUpdateListener() {
                @Override
                public void ExitApp() {

                }
            });
        }
    }

    /**
     * Shows a progress dialog, calls the logout API and lets onComplete dismiss it; on error,
     * failure or network failure only a toast appears and the user stays on this screen.
     */
    public void logout() {
    	progressDialog = new CustomProgressDialog(this);
        String message = getString(R.string.logout_progress);
        progressDialog.setMessage(message);
        progressDialog.show();

        Api api = Api.get();
        api.logout(new ApiHandler() {

            @Override
            public void onComplete() {
            	progressDialog.dismiss();
            }

            @Override
            public void onSuccess(ApiResponse resp) {
                // Local logout runs before the contacts list held in a static field on
                // ExpandableListTestActivity is cleared and screens are closed.
                doLogout();
                ExpandableListTestActivity.contacts.clear();
                Intent intent = new Intent(EditSettingUI.this, LauncherUI.class);
                // The main tab screen is finished only while it still exists, so the launcher
                // becomes the only screen left after this one finishes.
                if(!MainTabUI.destroyed()){
                    MainTabUI.mainTabUI.finish();
                }
                
                startActivity(intent);
                finish();
            }

            @Override
            public void onError(ApiResponse resp) {
                Toast.makeText(EditSettingUI.this, resp.getAlertMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(EditSettingUI.this, R.string.server_error, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onNetworkFailre() {
                Toast.makeText(EditSettingUI.this, R.string.network_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Delegates the local session teardown to the application instance; it is called only after
     * the server accepted the logout.
     */
    public void doLogout() {
        BravoVexApplication.instance().logoutWithUserAction();
    }

}
