/*
 * Routes push payloads to a handler chosen by the integer type field and gives the handlers shared
 * helpers. A payload arrives as one JSON object or as a JSON array and is parsed on the runnable
 * handed to NotificationDispatch.dispatch. Each object with a positive type goes to the consumer
 * for that type, which is built on demand and partly cached. Consumers show system notifications
 * through sendNotification and report handled ids through confirmNotification, which also resends
 * ids that failed earlier, kept in a list shared by all consumers.
 */
package com.bravovex.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.SparseArray;

import com.bravovex.R;
import com.bravovex.app.BravoVexApplication;
import com.bravovex.base.Preference;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.notification.queue.NotificationDispatch;
import com.bravovex.ui.LauncherUI;
import com.bravovex.ui.MainTabUI;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class NotificationConsumer {
    public static final String TAG = NotificationConsumer.class.getSimpleName();

    private static long lastSoundVibrateTime = 0L;
    /**
     * Cache of consumers keyed by type, filled by buildConsumer for types below 13.
     */
    private static SparseArray<NotificationConsumer> consumers = new SparseArray<NotificationConsumer>();

    /**
     * Created lazily on first use as a synchronized list. It holds ids whose confirmation failed
     * until the next confirm call sends them again.
     */
    public static List<Integer> getFailedReadIds() {
        if (failedReadIds == null) {
            failedReadIds = Collections
                    .synchronizedList(new LinkedList<Integer>());
        }
        return failedReadIds;
    }

    private static List<Integer> failedReadIds;

    public static void consumeMessage(final String payload) {
        
        NotificationDispatch.dispatch(new Runnable() {
            @Override
            public void run() {
                try {

                    JSONObject pushMessage = new JSONObject(payload);
                    // A missing or non-positive type drops the message without any log.
                    int type = pushMessage.optInt("type");

                    if (type > 0) {
                        dispatchNotification(BravoVexApplication.instance(), type,
                                pushMessage);
                    }
                } catch (JsonSyntaxException e) {
                    // Reached for Gson's JsonSyntaxException thrown from a consumer. A malformed
                    // payload makes the JSONObject constructor throw JSONException, which the
                    // generic branch logs instead.
                    Log.e(TAG, "Can't parse message json string : " + payload);
                } catch (Exception e) {
                    Log.e(TAG, "consumeMessage : ", e);
                } catch (Throwable throwable) {
                    // make sure crash caught
                }
            }
        });

    }

    public static void consumeNotifications(final String json) {
        NotificationDispatch.dispatch(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception, such as from a non-object element, ends the loop quietly, so
                    // messages after it are not dispatched.
                    JSONArray messages = new JSONArray(json);
                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject pushMessage = messages.getJSONObject(i);
                        int type = pushMessage.optInt("type", 0);
                        if(pushMessage != null && type > 0){
                            dispatchNotification(
                                    BravoVexApplication.instance(), type,
                                    pushMessage);
                        }
                    }
                      
                } catch (JsonSyntaxException e) {
                } catch (Exception e) {
                } catch (Throwable throwable) {
                    // make sure crash caught
                }
            }
        });
    }

    private static void dispatchNotification(Context context, int type,
            JSONObject pushMessage) {
        
        NotificationConsumer consumer = buildConsumer(type);
        if (consumer != null) {
            consumer.consume(context, pushMessage);
        }
    }

    /**
     * Returns null for an unknown type, and the message is then ignored.
     */
    private static NotificationConsumer buildConsumer(int type) {
        NotificationConsumer consumer = consumers.get(type);
        if (consumer == null) {
            switch (type) {
                case 3:
                    consumer = new ChattingNotificationConsumer();
                    break;
                case 5:
                    consumer = new TalkUpdateNotificationConsumer();
                    break;
                case 1:
                    consumer = new NewFeedNotificationConsumer();
                    break;
                case 7:
                    consumer = new ForumNotificationConsumer();
                    break;
                case 14:
                    consumer = new PictureFeedNotificationConsumer();
                    break;
                case 10:
                    consumer = new UpdatePairQueueNotificationConsumer();
                    break;
                case 4:
                    consumer = new PairSuccessNotificationConsumer();
                    break;
                case 11:
                    consumer = new OpenForumNotificationConsumer();
                    break;
                case 12:
                    consumer = new OpenThreadNotificationConsumer();
                    break;
                case 16:
                    consumer = new ContactUpdateConsumer();
                    break;
                case 13:// version update
                    consumer = new VersionUpdateNotificationConsumer();
                    break;
                case 8:
                    consumer = new ForceLogoutNotificationConsumer();
                    break;
                case 6:
                    consumer = new URLNotificationConsumer();
                    break;
                case 17:
                    consumer = new FanNotificationConsumer();
                    break;
                default:
                    break;
            }
            // Only types below 13 are cached, so types 13, 14, 16 and 17 get a new consumer for
            // each message. Example: a second type 7 message reuses the cached
            // ForumNotificationConsumer, while each type 16 message gets a fresh
            // ContactUpdateConsumer. Because confirmNotification is synchronized per instance, the
            // uncached consumers don't serialize their confirms.
            if (consumer != null && type < 13) {
                consumers.put(type, consumer);
            }
        }
        return consumer;
    }

    /**
     * Asks for a system notification only while MainTabUI is not active.
     */
    public boolean shouldBuildNotification() {
        return !MainTabUI.isActive();
    }

    protected void sendNotification(Context context, String title,
            String content, int action, Bundle bundle) {
        Intent intent = null;

        // Opens the main tabs once the launcher has run, and otherwise starts at the launcher.
        if (LauncherUI.launched) {
            intent = new Intent(context, MainTabUI.class);
        } else {
            intent = new Intent(context, LauncherUI.class);
        }

        // The action is written into the caller's own bundle, so the target screen reads it under
        // the key action either way.
        if (bundle != null) {
            bundle.putInt("action", action);
            intent.putExtras(bundle);
        } else {
            intent.putExtra("action", action);
        }
        
        Random random = new Random();
        // A random request code keeps each PendingIntent distinct, so a new notification doesn't
        // reuse another one's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                random.nextInt(), intent, 0);

        Notification notification = new NotificationCompat.Builder(context)
                .setContentIntent(pendingIntent).setSmallIcon(R.drawable.ic_launcher)
                .setTicker(content).setAutoCancel(true).setContentTitle(title)
                .setWhen(System.currentTimeMillis()).setContentText(content)
                .build();

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Sound and vibration follow user preferences. Lights are always on, with a green LED
        // blinking 300 ms on and 1000 ms off.
        if (Preference.getNotificationWithSound()) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }

        if (Preference.getNotificationWithVibrate()) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.ledARGB = Color.GREEN;
        notification.ledOffMS = 1000;
        notification.ledOnMS = 300;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        // The action is the notification id, so a new notice with the same action replaces the one
        // still shown.
        notificationManager.notify(action, notification);
    }

    /**
     * Synchronized per instance only, while failedReadIds is shared across all consumers. Mutates
     * the caller's list. The earlier failed ids go with it; on any failure, the whole combined list
     * is queued again.
     */
    public synchronized void confirmNotification(final List<Integer> readIds) {
        final List<Integer> failedReadIds = getFailedReadIds();

        // Merging and clearing under the list's own lock stops an id re-queued by another thread
        // from landing between the copy and the clear, where it would be lost.
        synchronized (failedReadIds) {
            readIds.addAll(failedReadIds);
            failedReadIds.clear();
        }

        // Nothing retries on its own: re-queued ids are sent only when some consumer next confirms
        // a message.
        Api.get().confirmNotification(readIds, new ApiHandler() {
            @Override
            public void onSuccess(ApiResponse resp) {
            }

            @Override
            public void onError(ApiResponse resp) {
                failedReadIds.addAll(readIds);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                    Throwable error) {
                failedReadIds.addAll(readIds);
            }

            @Override
            public void onNetworkFailre() {
                failedReadIds.addAll(readIds);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Ids of 0 or below are ignored, including the 0 that optInt gives for a missing id. Example:
     * id 42, with 7 queued from an earlier failure, sends [42, 7].
     */
    public void confirmNotification(int notificationId) {
        if (notificationId > 0) {
            List<Integer> ids = new ArrayList<Integer>();
            ids.add(notificationId);
            confirmNotification(ids);
        }
    }

    /**
     * Runs on the dispatch runnable with the application context, and each subclass decides
     * whether to confirm.
     */
    protected abstract void consume(Context context, JSONObject pushMessage);

}
