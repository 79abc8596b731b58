package com.garlelio.host;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Stand-in for the phone's own tabs. Robolectric's default shadows fake them: getTabHost() returns a
 * new, detached TabHost, indicators are added to the TabHost itself and no tab content is ever hidden.
 * These empty shadows (named in robolectric.properties) let the real TabActivity, TabHost and TabSpec
 * code run, so a screen gets the TabHost of its own layout and shows only the current tab's content.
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
