package com.garlelio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Stand-in for Android's activity manager for one started service: Robolectric only records
 * startService and stopService, so this creates the service (onCreate, onStartCommand) once the app
 * has started it and destroys it once the app has stopped it. It takes the app's recorded
 * startService/stopService calls of other services off the record too, leaving them as they are.
 */
public class StartedService<T extends Service> {
	final Class<T> cls;
	ServiceController<T> running;
	int starts;

	public StartedService(Class<T> cls) {
		this.cls = cls;
	}

	public T get() {
		return running == null ? null : running.get();
	}

	/** Carries out the calls made since the last sync; returns "created", "destroyed" or null. */
	public String sync(Application app) {
		String done = null;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (!cls.getName().equals(intent.getComponent().getClassName()))
				continue;
			if (running == null) {
				running = Robolectric.buildService(cls, intent).create();
				done = "created";
			}
			running.startCommand(0, ++starts);
		}
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			if (running != null && cls.getName().equals(intent.getComponent().getClassName())) {
				running.destroy();
				running = null;
				done = "destroyed";
			}
		}
		return done;
	}
}
