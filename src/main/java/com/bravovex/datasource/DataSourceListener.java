package com.bravovex.datasource;

/**
 * Callbacks for a fetch-and-save cycle. onComplete follows onSaveSuccess, onSaveError or onEmpty.
 */
public interface DataSourceListener {
	public void onFetchServerError(String message);
	public void onFetchServerError();
	public void onFetchNetworkError();
	public void onSaveSuccess();
	public void onSaveError();
	public void onEmpty();
	public void onComplete();
}
