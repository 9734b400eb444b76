package com.android.sublcdlibrary;

/**
 * What a sub LCD implementation is.
 */
public interface SubLcdCommon {
}
