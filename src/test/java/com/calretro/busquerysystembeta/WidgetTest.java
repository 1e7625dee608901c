package com.calretro.busquerysystembeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.TextView;

import com.android.internal.widget.IRemoteViewsFactory;
import com.calretro.busquerysystembeta.recentinfo.FavoriteStop;
import com.calretro.busquerysystembeta.recentinfo.RecentFilterNearStopHint;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	@ClassRule
	public static StandIn standIn = new StandIn("Asia/Taipei");

	@SuppressWarnings("unchecked")
	@Test
	public void theWidgetListsAFavouriteStopsArrivalAndARowOpensItsRoute() throws Exception {
		AppDriver.installedFromPlay();
		AppDriver.at(AppDriver.LAT, AppDriver.LON);
		Config.rootPath = AppDriver.app().getFilesDir().getAbsolutePath();
		RecentFilterNearStopHint.resetfile();
		FavoriteStop.add("kee1002_0:kee03590", "kee1002");
		MainActivity main = AppDriver.start();

		// the widget on the home screen (its views applied into a widget host view, as a launcher does)
		AppWidgetManager manager = AppWidgetManager.getInstance(AppDriver.app());
		shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
		View widget = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(WidgetFavoriteStop.class, R.layout.widget_layout));
		ListView list = (ListView) widget.findViewById(R.id.widgetContent);

		// the launcher's part: it binds the service the widget's list names, asks for the data, then for each row
		Intent intent = ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent();
		Service service = Robolectric.buildService((Class<Service>) Class.forName(intent.getComponent().getClassName()), intent).create().get();
		IRemoteViewsFactory factory = IRemoteViewsFactory.Stub.asInterface(service.onBind(intent));
		factory.onDataSetChanged();
		RemoteViews[] rows = new RemoteViews[factory.getCount()];
		for (int i = 0; i < rows.length; i++) rows[i] = factory.getViewAt(i);
		list.setAdapter(new ArrayAdapter<RemoteViews>(main, 0, rows) {
			@Override
			public View getView(int position, View old, ViewGroup parent) {
				return getItem(position).apply(parent.getContext(), parent);
			}
		});
		list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);

		assertEquals(1, list.getChildCount());
		View row = list.getChildAt(0);
		assertEquals("103", ((TextView) row.findViewById(R.id.widgetRowRouteName)).getText().toString());
		assertEquals("海洋廣場", ((TextView) row.findViewById(R.id.widgetRowStopName)).getText().toString());
		assertFalse(((TextView) row.findViewById(R.id.widgetRowArrivalTime)).getText().toString().isEmpty());

		// a tap on the row: its fill-in intent into the list's template → WidgetByPassActivity, its first-time hint, then the route
		list.performItemClick(row, 0, 0);
		WidgetByPassActivity bypass = AppDriver.next(main);
		assertTrue(AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000));
		Dialog hint = ShadowDialog.getLatestDialog();
		assertEquals("桌面捷徑工具提供的功能,請參考以下範例", ((TextView) hint.findViewById(R.id.tvAdaptorConfirmText)).getText().toString());
		hint.findViewById(R.id.btnAdaptorConfirm).performClick();

		RouteStopActivity route = AppDriver.next(bypass);
		assertEquals("103", route.getActionBar().getTitle());
		ListView stops = (ListView) route.findViewById(R.id.lvRouteStop);
		// the route's second stop, the one of the widget's row, marked
		View marked = stops.getAdapter().getView(1, null, stops);
		assertEquals("海洋廣場", ((TextView) marked.findViewById(R.id.tvAdaptorBusStopName)).getText().toString());
		assertEquals(0xfffff5c0, ((ColorDrawable) marked.getBackground()).getColor());
	}
}
