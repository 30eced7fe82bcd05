/*
 * Registers the device's push client id with the server for the logged-in user and retries failed
 * binds with growing delays. The id can arrive from the push service before or after login, and
 * whichever comes second triggers sendClientToSever. That method keeps at most one request
 * pending. Status moves from INIT through SENDING_TO_SERVER and RETRYING to BIND_SUCCESS, and
 * USER_LOGOUT stops further retries.
 */
package com.bravovex.notification;

import android.content.Context;
import android.os.Handler;

import com.bravovex.base.Preference;
import com.bravovex.common.util.StringUtil;
import com.bravovex.model.User;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.loopj.android.http.RequestHandle;

import org.apache.http.Header;

public class NotificationPushManager {
    public static final String TAG = NotificationPushManager.class
            .getSimpleName();

    /**
     * Read by prepareForNextTry and by each delayed retry to decide whether to carry on.
     */
    private NotificationPushManagerStatus status;
    private int retryTimes;

    private String clientId;

    private static NotificationPushManager _instance;

    private boolean boundSuccess;
    private RequestHandle apiHandle;

    /**
     * Lazily created singleton that starts in INIT with no retries.
     */
    public static NotificationPushManager instance() {
        if (_instance == null) {
            _instance = new NotificationPushManager();
            _instance.status = NotificationPushManagerStatus.INIT;
            _instance.retryTimes = 0;
        }
        return _instance;
    }

    public void onLoginSuccess(User user) {
        // When the push service has not yet given an id, the id saved at an earlier login is used.
        // A fresh id is instead saved for later.
        if (StringUtil.isEmpty(clientId)) {
            clientId = Preference.getPushClientId();
        } else {
            Preference.setPushClientId(clientId);
        }

        if (!StringUtil.isEmpty(clientId)) {
            sendClientToSever(clientId);
        }
    }

    public void onGetClientId(String clientId) {
        this.clientId = clientId;
        // Before login the id is only held in memory, and onLoginSuccess sends it later.
        if (User.isLoggedIn()) {
            Preference.setPushClientId(clientId);
            sendClientToSever(clientId);
        }
    }

    /**
     * Clears the stored client id but neither cancels a pending request nor resets retryTimes. The
     * no-argument overload does the opposite. The device's id stays in memory for the next login,
     * as the push service hands it over only when it starts.
     */
    public void onUserLogout(Context context) {
        status = NotificationPushManagerStatus.USER_LOGOUT;
        Preference.setPushClientId(null);
        Preference.setBoundSuccess(false);
    }

    private void sendClientToSever(final String clientId) {
        // A live handle means a bind is already pending, so this call is dropped. onComplete
        // clears the handle.
        if (apiHandle == null) {
            status = NotificationPushManagerStatus.SENDING_TO_SERVER;
            apiHandle = Api.get().bindGeTui(clientId, new ApiHandler() {
                @Override
                public void onSuccess(ApiResponse resp) {
                    boundSuccess = true;
                    Preference.setBoundSuccess(true);
                    retryTimes = 0;
                    status = NotificationPushManagerStatus.BIND_SUCCESS;
                }

                @Override
                public void onError(ApiResponse resp) {
                    prepareForNextTry();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                        Throwable error) {
                    prepareForNextTry();
                }

                @Override
                public void onNetworkFailre() {
                    prepareForNextTry();
                }

                @Override
                public void onComplete() {
                    // Runs after every outcome, so the next attempt or retry can send again.
                    apiHandle = null;
                }
            });
        }
    }

    /**
     * retry send client id error handler
     */
    protected void prepareForNextTry() {
        if (status == NotificationPushManagerStatus.USER_LOGOUT) {
            return;
        }
        if (status == NotificationPushManagerStatus.BIND_SUCCESS) {
            return;
        }
        status = NotificationPushManagerStatus.RETRYING;
        // retryTimes has no upper limit, so the delay keeps doubling. It resets only on success or
        // through onUserLogout(). Example: the fifth failure in a row waits 32 s.
        retryTimes++;
        // Waits 2, 4, 8... seconds.
        // new Handler() uses the Looper of the current thread, so this must run on a thread that
        // has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A logout during the wait changes status, so the pending retry does nothing.
                if (status == NotificationPushManagerStatus.RETRYING) {
                    sendClientToSever(clientId);
                }
            }
        }, (long) Math.pow(2, retryTimes) * 1000);
    }

    public void onUserLogout() {
        // Cancels a bind in flight and resets the retry count. Unlike the Context overload, it
        // leaves the stored client id in place.
        if (apiHandle != null) {
            apiHandle.cancel(true);
        }
        status = NotificationPushManagerStatus.USER_LOGOUT;
        Preference.setBoundSuccess(false);
        retryTimes = 0;
    }
}
