package com.dalmeria.meteos;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home screen's part that Robolectric lacks: an update for a provider reaches each of its widgets. */
@Implements(AppWidgetManager.class)
public class HomeScreen extends ShadowAppWidgetManager {

	@Implementation
	public void updateAppWidget(ComponentName provider, RemoteViews views) {
		// Every widget of the provider gets the same views; a provider with no widget updates
		// nothing.
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
