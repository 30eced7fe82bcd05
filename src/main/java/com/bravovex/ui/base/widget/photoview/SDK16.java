/*
 * Static wrapper around View.postOnAnimation, marked for API level 16.
 */
package com.bravovex.ui.base.widget.photoview;

import android.annotation.TargetApi;
import android.view.View;

@TargetApi(16)
public class SDK16 {

    public static void postOnAnimation(View view, Runnable runnable) {
        view.postOnAnimation(runnable);
    }

}
