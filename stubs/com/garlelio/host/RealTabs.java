package com.garlelio.host;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Stands in for the phone's own tab screens. Robolectric's built-in shadows give every TabActivity a new
 * TabHost that is not the one in its layout, and keep tabs in a list instead of the TabWidget. These empty
 * shadows take their place, so that TabActivity, TabHost and TabSpec run as on a phone. Registered in
 * robolectric.properties (shadows=...).
 */
public class RealTabs {
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
