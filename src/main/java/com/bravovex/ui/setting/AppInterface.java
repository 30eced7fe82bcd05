package com.bravovex.ui.setting;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * WebView JavaScript bridge. The context must be a StatisticsUI.
 */
public class AppInterface {
    private Context context;
    
    public AppInterface(Context context) {
        this.context = context;
    } 
    
    @JavascriptInterface
    public void share(final String id){ 
        // Called on the WebView's JavaBridge thread; share() shows dialogs, so it runs on the main one.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                ((StatisticsUI)context).share(id);
            }
        });
    }

}
