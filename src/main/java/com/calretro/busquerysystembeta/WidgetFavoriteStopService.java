package com.calretro.busquerysystembeta;

import android.content.Intent;
import android.widget.RemoteViewsService;

// The service behind the favourite-stops widget's list (WidgetFavoriteStop: setRemoteAdapter of widgetContent)
public class WidgetFavoriteStopService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new WidgetFavoriteStopViewsFactory(getApplicationContext(), intent);
	}
}
