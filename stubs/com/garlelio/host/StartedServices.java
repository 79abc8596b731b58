package com.garlelio.host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Android's started services (part of the host): startService creates the service and
 * keeps it running until stopService, as Android does. Robolectric only records startService, so this
 * shadow holds a binding of its own (BIND_AUTO_CREATE, with robolectric.bindRealServices=true); the
 * app's own bindService (BtAppUtils binds with flags 0, which does not create) then reaches the running
 * service. Used by AndroidHost and the tests through @Config(shadows = StartedServices.class).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class StartedServices extends ShadowContextImpl {
	private static final Map<ComponentName, ServiceConnection> started = new HashMap<ComponentName, ServiceConnection>();
	private static final Map<ComponentName, IBinder> binders = new HashMap<ComponentName, IBinder>();

	private static Application app;// the maps belong to this application (one a test)

	/** The binder of a running started service, or null. */
	public static IBinder binder(ComponentName c) {
		return app == RuntimeEnvironment.getApplication() ? binders.get(c) : null;
	}

	@Implementation
	protected ComponentName startService(Intent service) {
		ComponentName c = super.startService(service);
		if (app != RuntimeEnvironment.getApplication()) {
			app = RuntimeEnvironment.getApplication();
			started.clear();
			binders.clear();
		}
		if (service.getComponent() != null && !started.containsKey(service.getComponent())) {
			ServiceConnection keep = new ServiceConnection() {
				public void onServiceConnected(ComponentName name, IBinder binder) {
					binders.put(name, binder);
				}

				public void onServiceDisconnected(ComponentName name) {
					binders.remove(name);
				}
			};
			started.put(service.getComponent(), keep);
			app.bindService(new Intent().setComponent(service.getComponent()), keep,
					Context.BIND_AUTO_CREATE);
		}
		return c;
	}

	@Implementation
	protected boolean stopService(Intent service) {
		ServiceConnection keep = started.remove(service.getComponent());
		if (keep != null && app == RuntimeEnvironment.getApplication()) {
			binders.remove(service.getComponent());
			app.unbindService(keep);
		}
		return super.stopService(service);
	}
}
