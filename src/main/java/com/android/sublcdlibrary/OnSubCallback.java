package com.android.sublcdlibrary;

/**
 * Receives the display's answer.
 */
public interface OnSubCallback {

	void onRecive(String data);
}
