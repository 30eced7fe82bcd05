/*
 * Shows the user's past pairings in a list: each resume builds a fresh adapter, starts a history
 * request through Api, then attaches the adapter to the list, and each pause drops it. The reply
 * fills the adapter only if it is still the one captured when the request began, so a late reply
 * after a pause or a newer resume is discarded. A footer tip under the list is hidden while
 * loading and shown again afterwards, an empty or missing result reveals the no-history text, and
 * failures appear as short toasts.
 */
package com.bravovex.ui.pair;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.model.History;
import com.bravovex.model.Model;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.ui.CommonUI;
import com.bravovex.ui.setting.CustomProgressDialog;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;

public class PairHistoryUI extends CommonUI 
{
	private ListView pairHistoryListView;
	private PairHistoryAdapter pairHistoryAdapter;
	public CustomProgressDialog progressDialog;
	private LinearLayout loadingView;
	private View tipView;
	private TextView noHistory;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pair_history_ui);
		setTitle(R.string.find_pair_history);
		/**
		 * 此ListView数据已经是上次配对的对象
		 * */
		pairHistoryListView = (ListView) findViewById(R.id.pair_history_list);
		loadingView = (LinearLayout) findViewById(R.id.loading_view);
		noHistory = (TextView) findViewById(R.id.no_history);
		pairHistoryAdapter = new PairHistoryAdapter(this);
		progressDialog = new CustomProgressDialog(this);
		String message = getString(R.string.un_typeing);
		progressDialog.setMessage(message);
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		// A new adapter on every resume means rows from an earlier visit are not carried over into
		// the refreshed list.
		pairHistoryAdapter = new PairHistoryAdapter(this);
		showHistoryTip();
		queryHistory();
		
		pairHistoryListView.setAdapter(pairHistoryAdapter);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		// Nulling the adapter marks any request still outstanding as stale, because the success
		// callback then finds no matching adapter.
		pairHistoryAdapter = null;
		MobclickAgent.onPause(this);
	}
	
	private void showHistoryTip()
	{
		// The footer is inflated and added on the first call only; later calls reuse that view, so
		// repeated resumes do not stack several footers.
		if(tipView == null)
		{
			tipView = getLayoutInflater().inflate(R.layout.view_history_tip, null);
			pairHistoryListView.addFooterView(tipView);
		}
		else
		{
			tipView.setVisibility(View.VISIBLE);
		}
	}
	
	private void queryHistory() {
		Api api = Api.get();
		// Captured so the callback can compare it with whatever adapter is current when the reply
		// arrives.
		final PairHistoryAdapter queryAdapter = pairHistoryAdapter;
		
		loadingView.setVisibility(View.VISIBLE);
		if(loadingView != null)
		{
			tipView.setVisibility(View.GONE);
		}
		
		api.pairHistory(new ApiHandler(){

			@Override
			public void onSuccess(ApiResponse resp) 
			{
				String json = resp.getResultString("history");
				// Gson yields null for a null string, so a missing history field ends up in the
				// no-history branch just like an empty array.
				History[] historys =  Model.gson().fromJson(json, History[].class);
				if(historys != null && historys.length > 0)
				{
					// the adapter is released in onPause and replaced on resume, the response may arrive later
					if(pairHistoryAdapter != null && pairHistoryAdapter == queryAdapter)
					{
						pairHistoryAdapter.addHistory(historys);
					}
					loadingView.setVisibility(View.GONE);
					showHistoryTip();
					if(noHistory != null)
					{
						noHistory.setVisibility(View.GONE);
					}
				}
				else if (historys == null || historys.length == 0)
				{
					noHistory.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNetworkFailre() 
			{
				 Toast.makeText(PairHistoryUI.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable error) 
			{
				 Toast.makeText(PairHistoryUI.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onError(ApiResponse resp) 
			{
				 Toast.makeText(PairHistoryUI.this, resp.getErrorMessage(), Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onComplete() 
			{
				if(loadingView != null)
				{
					loadingView.setVisibility(View.GONE);
					if(tipView == null)
					{
						tipView.setVisibility(View.VISIBLE);
					}
					else
					{
						tipView.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}
	
}
