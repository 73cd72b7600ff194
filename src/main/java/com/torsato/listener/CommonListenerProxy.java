/*
 * Forwards ICommonListener success and failure callbacks to the wrapped listener unchanged, and
 * silently drops them when the wrapped listener is null, so a caller may pass null safely.
 */
package com.torsato.listener;

/**
 * 一些通用接口的封装类.
 *
 */
public class CommonListenerProxy implements ICommonListener {
	
	private static String TAG = "frameLib.CL";
	
	private ICommonListener delegate = null;
	
	public CommonListenerProxy(ICommonListener commonListener){
		this.delegate = commonListener;
	}
	
	@Override
	public void onSuccess(int data, String msg) {
		if (this.delegate != null) {
			this.delegate.onSuccess(data, msg);
		} 
	}
	
	@Override
	public void onFailed(int errorCode, String error) {
		if (this.delegate != null) {
			this.delegate.onFailed(errorCode, error);
		} 
	}
	
	
}
