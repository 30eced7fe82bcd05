/*
 * Splash screen that opens LauncherUI and closes itself. The first time it is created in a process
 * it waits two seconds; on later creations it goes on at once. It also reports resume and pause to
 * MobclickAgent.
 */
package com.bravovex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.bravovex.R;
import com.bravovex.app.BravoVexApplication;
import com.umeng.analytics.MobclickAgent;

public class WelcomeUI extends Activity {

	/**
	 * Delay in milliseconds passed to postDelayed.
	 */
	private final int SPLASH_DISPLAY_LENGTH=2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_welcome);

		// Show the splash only on the first launch of this process
		if(!BravoVexApplication.isExit()){
			new Handler().postDelayed(new Runnable() {

				public void run() {
					Intent mainIntent = new Intent(WelcomeUI.this,LauncherUI.class);
					WelcomeUI.this.startActivity(mainIntent);
					WelcomeUI.this.finish();
				}
			},SPLASH_DISPLAY_LENGTH);

		}else{
			Intent mainIntent = new Intent(WelcomeUI.this,LauncherUI.class);
			WelcomeUI.this.startActivity(mainIntent);
			WelcomeUI.this.finish();
		}
		((BravoVexApplication)getApplication()).setExit(true);
	}
	@Override  
	public void onResume() {  
		super.onResume();  
		MobclickAgent.onResume(this);  
	}  
	@Override  
	public void onPause() {  
		super.onPause();  
		MobclickAgent.onPause(this);  
	}
	@Override
	public void onDestroy() {
		setContentView(R.layout.null_contant);
		super.onDestroy();
	}
}
