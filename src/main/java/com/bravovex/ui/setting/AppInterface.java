package com.bravovex.ui.setting;

import android.content.Context;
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
    public void share(String id){ 
        ((StatisticsUI)context).share(id);
    }

}
