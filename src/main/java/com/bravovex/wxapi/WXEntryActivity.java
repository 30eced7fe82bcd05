package com.bravovex.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.ui.LauncherUI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat answers the sign-in request here. The authorization code goes back to LauncherUI as
 * "code"; a failed or cancelled sign-in as "result", one of the errcode_* strings, which the
 * user is shown as a toast.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", false).handleIntent(getIntent(), this);
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Intent intent = new Intent(this, LauncherUI.class);
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			intent.putExtra("code", ((SendAuth.Resp) resp).code);
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			intent.putExtra("result", getString(R.string.errcode_cancel));
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			intent.putExtra("result", getString(R.string.errcode_deny));
			break;
		default:
			intent.putExtra("result", getString(R.string.errcode_unknown));
			break;
		}
		if (intent.hasExtra("result")) {
			Toast.makeText(this, intent.getStringExtra("result"), Toast.LENGTH_SHORT).show();
		}
		startActivity(intent);
	}
}
