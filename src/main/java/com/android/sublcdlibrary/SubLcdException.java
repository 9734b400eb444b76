package com.android.sublcdlibrary;

/**
 * A failure while talking to the sub LCD.
 */
public class SubLcdException extends Exception {

	private static final long serialVersionUID = 1L;
}
