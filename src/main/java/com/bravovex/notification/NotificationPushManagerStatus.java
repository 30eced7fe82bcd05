/*
 * Stages of binding the push client id. Delayed retries run only while the status is RETRYING.
 */
package com.bravovex.notification;

enum NotificationPushManagerStatus {
    INIT, SENDING_TO_SERVER, RETRYING, BIND_SUCCESS, USER_LOGOUT
}
