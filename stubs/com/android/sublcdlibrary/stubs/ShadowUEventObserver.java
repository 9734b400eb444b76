/*
 * Stand-in for the kernel's uevents: a Robolectric shadow of android.os.UEventObserver.
 * startObserving(match) records the observer instead of starting the native event thread,
 * stopObserving() drops it, and raise(message) delivers a uevent message (KEY=VALUE fields, each
 * ended by '\0', as the kernel sends them) to each observer whose match the message holds.
 * Observers belong to the application of the test that recorded them, so each test starts with none.
 */
package com.android.sublcdlibrary.stubs;

import android.app.Application;
import android.os.UEventObserver;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Implements(value = UEventObserver.class, isInAndroidSdk = false)
public class ShadowUEventObserver {

	private static final List<Map.Entry<UEventObserver, String>> observers = new ArrayList<>();

	private static Application owner;

	@RealObject
	private UEventObserver realObserver;

	/**
	 * The observers of this test; Robolectric's resetters do not reach a shadow of robolectric.properties.
	 */
	private static List<Map.Entry<UEventObserver, String>> observers() {
		if (owner != RuntimeEnvironment.getApplication()) {
			observers.clear();
			owner = RuntimeEnvironment.getApplication();
		}
		return observers;
	}

	@Implementation
	protected void startObserving(String match) {
		synchronized (ShadowUEventObserver.class) {
			observers().add(new AbstractMap.SimpleEntry<>(realObserver, match));
		}
	}

	@Implementation
	protected void stopObserving() {
		synchronized (ShadowUEventObserver.class) {
			observers().removeIf(entry -> entry.getKey() == realObserver);
		}
	}

	/**
	 * Raises one uevent, e.g. "AK_SPI_RX=READY\0".
	 */
	public static void raise(String message) {
		List<Map.Entry<UEventObserver, String>> matched = new ArrayList<>();
		synchronized (ShadowUEventObserver.class) {
			for (Map.Entry<UEventObserver, String> entry : observers()) {
				if (message.contains(entry.getValue())) {
					matched.add(entry);
				}
			}
		}
		for (Map.Entry<UEventObserver, String> entry : matched) {
			entry.getKey().onUEvent(new UEventObserver.UEvent(message));
		}
	}
}
