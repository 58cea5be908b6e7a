/*
 * Tests the four home-screen widget providers as the system drives them. Widgets are placed
 * through the test host, a forecast is loaded from the servers that the Servers rule provides, and
 * each widget's drawing is read back through the DrawnCanvas shadow as entries such as text:London
 * or roundRect:ffffffff. The tests cover the per-widget preference flags set on placing and
 * cleared on removal, drawing before and after a load, the units and display switches, taps that
 * update or open the week screen or a clock app, the freshness rule of the update broadcast, and
 * the service's minute tick and start on boot.
 */
package ru.lorveto.weatherwidget_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.lorveto.weatherwidget_free.Host.*;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ImageView;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The four widgets as the home screen places them, their taps, updates and ticks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.DrawnCanvas.class)
public class WidgetsTest {
	@Rule
	public Host.Servers servers = new Host.Servers();

	/**
	 * Sends the action with the com=update extra to the given provider, then idles so that the
	 * receivers have run before the caller asserts.
	 */
	static void send(String action, Class<?> to) {
		app().sendBroadcast(new Intent(app(), to).setAction(action).putExtra("com", "update"));
		idle();
	}

	/** Places the four widgets for London and waits for the load that placing them starts. */
	static int[] placeAllLoaded() {
		prefs().edit().putString("city", "London").commit();
		int[] ids = { place(widget.class, R.layout.new_widget_41), place(widget_2.class, R.layout.new_widget_42),
				place(widget_3.class, R.layout.new_widget_21), place(widget_4.class, R.layout.new_widget_41_five) };
		waitFor(() -> prefs().getLong("updated", 0) > 0);
		return ids;
	}

	/**
	 * Returns what the widget with this id drew, as a string that the assertions search for text:
	 * and roundRect: entries.
	 */
	static String shown(int id) {
		return drawn(widgetHost().getViewFor(id));
	}

	@Test
	public void placingEachWidgetSetsItsFlagStartsTheServiceAndDrawsItAndRemovingClearsIt() {
		// Each row gives the provider, its layout, the preference flag it owns and an entry its
		// first drawing must contain. The five-day widget draws a white rounded rectangle where
		// the other widgets show n/a.
		Object[][] kinds = { { widget.class, R.layout.new_widget_41, "widget1", "text:n/a" },
				{ widget_2.class, R.layout.new_widget_42, "widget2", "text:n/a" },
				{ widget_3.class, R.layout.new_widget_21, "widget3", "text:n/a" },
				{ widget_4.class, R.layout.new_widget_41_five, "widget4", "roundRect:ffffffff" } };
		for (Object[] kind : kinds) {
			@SuppressWarnings("unchecked")
			Class<? extends AppWidgetProvider> provider = (Class<? extends AppWidgetProvider>) kind[0];
			int id = place(provider, (Integer) kind[1]);
			assertTrue(prefs().getBoolean((String) kind[2], false));
			// Reading the next started service and activity takes each off its queue, so the next
			// kind of widget is checked against its own starts.
			assertEquals(WeatherService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
			assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
			assertTrue(provider.getName(), shown(id).contains((String) kind[3]));
			// the system removes the last widget of a provider with DELETED, then DISABLED
			app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(new ComponentName(app(), provider))
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
			app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(new ComponentName(app(), provider)));
			idle();
			// The flag is read with a default of true, so a missing key would also fail; the flag
			// must be stored as false.
			assertFalse(prefs().getBoolean((String) kind[2], true));
		}
	}

	@Test
	public void inFahrenheitEachWidgetIsDrawnBeforeTheFirstLoad() {
		prefs().edit().putInt("units", 1).commit();
		int[] ids = { place(widget.class, R.layout.new_widget_41), place(widget_2.class, R.layout.new_widget_42),
				place(widget_3.class, R.layout.new_widget_21), place(widget_4.class, R.layout.new_widget_41_five) };
		// Before any load, the three text widgets draw the loading string followed by °F because
		// units is 1. The five-day widget draws its empty slots as °/°.
		for (int i = 0; i < 3; i++)
			assertTrue(shown(ids[i]), shown(ids[i]).contains("text:" + app().getString(R.string.loading) + "°F"));
		assertTrue(shown(ids[3]), shown(ids[3]).contains("text:°/°"));
	}

	@Test
	public void afterALoadEachWidgetShowsTheWeather() {
		// Opacity 4 is expected to give the back image an alpha of 100, which is checked at the
		// end of the test.
		prefs().edit().putBoolean("24hour", true).putInt("opacity", 4).commit();
		int[] ids = placeAllLoaded();
		String w41 = shown(ids[0]), w42 = shown(ids[1]), w21 = shown(ids[2]), five = shown(ids[3]);
		for (String w : new String[] { w41, w42, w21 }) {
			assertTrue(w, w.contains("text:London") && w.contains("text:7°C") && w.contains("text: 6°") && w.contains("text: 10°"));
			assertTrue(w.contains("text:Light rain") && w.contains("/standart/bkn_minus_ra_"));
			assertTrue(w.contains("roundRect:ff888888"));
		}
		android.text.format.Time now = new android.text.format.Time();
		now.setToNow();
		// With 24hour set, the hour is drawn without a leading zero, for example 9 followed by a
		// newline, and no AM or PM marker is drawn.
		assertTrue(w41, w41.contains("text:" + now.hour + "\n") && !w41.contains("text:AM") && !w41.contains("text:PM"));
		assertTrue(w41.contains("text:" + new java.text.SimpleDateFormat("dd MMM yyyy").format(new java.util.Date())));
		assertTrue(w41.contains("text:" + widget.getFullDayName()));
		String tomorrow = widget.getFullDayNameLittle(java.time.LocalDate.now().plusDays(1).toString());
		for (String w : new String[] { w42, five }) {
			assertTrue(w, w.contains("text:" + tomorrow) && w.contains("text:7°/8°") && w.contains("/standart/ovc"));
			// Splitting around the white rounded rectangle gives one more piece than there are
			// matches, so exactly four such rectangles must be drawn.
			assertEquals(4, w.split("roundRect:ffffffff").length - 1);
		}
		ImageView back = widgetHost().getViewFor(ids[0]).findViewById(R.id.imageView1_back);
		assertEquals(100, back.getImageAlpha());
	}

	@Test
	public void unitsClocksAndGradientChangeWhatTheWidgetsDraw() {
		int[] ids = placeAllLoaded();
		prefs().edit().putInt("units", 1).putBoolean("clocks", false).putBoolean("use_gradient", true).putBoolean("splitters", false).commit();
		send(widget.REPAINT_WIDGET, widget.class);
		String w41 = shown(ids[0]), w42 = shown(ids[1]);
		// 7 °C shows as 45 °F because 7 * 9 / 5 + 32 = 44.6, which rounds to 45. Likewise 6 gives
		// 42.8, rounded to 43, and 10 gives exactly 50. Pressure and wind keep their metric units.
		assertTrue(w41, w41.contains("text:45°F") && w41.contains("text: 43°") && w41.contains("text: 50°"));
		assertTrue(w41.contains("text:    759 mmHg") && w41.contains("text:81 %") && w41.contains("text:4.6 m/s SW"));
		assertTrue(w41.contains("gradient") && !w41.contains("text:AM") && !w41.contains("text:PM"));
		// The repaint is sent to the first provider only, yet the 4x2 widget is expected to redraw
		// as well. With splitters off, it draws no white rectangle.
		assertTrue(w42, w42.contains("text:45°/46°") && w42.contains("text:759 mmHg") && !w42.contains("roundRect:ffffffff"));
	}

	@Test
	public void tapsUpdateOpenTheWeekAndTheClockApp() {
		int[] ids = placeAllLoaded();
		long loaded = prefs().getLong("updated", 0);
		// This tap forces a load: the toast must read updating, and the updated time must grow
		// past that of the earlier load.
		widgetHost().getViewFor(ids[0]).findViewById(R.id.iw_41_5).performClick();
		idle();
		assertEquals(app().getString(R.string.updating), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		waitFor(() -> prefs().getLong("updated", 0) > loaded);
		// Clearing the queue leaves only the activity started by the next tap.
		shadowOf(app()).clearNextStartedActivities();
		widgetHost().getViewFor(ids[2]).findViewById(R.id.lowimageView1).performClick();
		idle();
		assertEquals(all_weather.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		// With no clockapp stored and two packages installed, the tap must open
		// com.android.deskclock.
		installApp("com.android.deskclock");
		installApp("org.example.clock");
		widgetHost().getViewFor(ids[1]).findViewById(R.id.iw_42_5).performClick();
		idle();
		assertEquals("com.android.deskclock", shadowOf(app()).getNextStartedActivity().getComponent().getPackageName());
		prefs().edit().putString("clockapp", "org.example.clock").commit();
		widgetHost().getViewFor(ids[0]).findViewById(R.id.iw_41_2).performClick();
		idle();
		assertEquals("org.example.clock", shadowOf(app()).getNextStartedActivity().getComponent().getPackageName());
		// Once the chosen package is uninstalled, the tap starts no activity and shows the launch
		// error toast instead.
		uninstallApp("org.example.clock");
		widgetHost().getViewFor(ids[0]).findViewById(R.id.iw_41_2).performClick();
		idle();
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertEquals(app().getString(R.string.launch_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void updateRepaintsWhileFreshAndLoadsWhenStaleOrForced() {
		// With upd_time 0, a load one minute old counts as fresh. The update only repaints, and
		// temp stays empty, showing that no Madrid load ran.
		prefs().edit().putString("city", "Madrid").putInt("upd_time", 0).putLong("updated", System.currentTimeMillis() - 60000).commit();
		send(widget.ACTION_WIDGET_UPDATE, widget.class);
		assertEquals(1, broadcasts(widget.REPAINT_WIDGET).size());
		assertEquals("", prefs().getString("temp", ""));
		// At 31 minutes old, the same broadcast loads instead, so temp becomes 11.
		prefs().edit().putLong("updated", System.currentTimeMillis() - 31 * 60000).commit();
		send(widget.ACTION_WIDGET_UPDATE, widget.class);
		waitFor(() -> "11".equals(prefs().getString("temp", "")));
		prefs().edit().putString("city", "Moscow").commit();
		// BACKGROUND_UPDATE loads at once even though the data has just been refreshed, and it
		// picks up the changed city.
		send("BACKGROUND_UPDATE", widget.class);
		waitFor(() -> "-6".equals(prefs().getString("temp", "")));
	}

	@Test
	public void theServiceTurnsEachMinuteTickIntoAWidgetUpdateAndBootStartsIt() {
		// Creating the service is expected to turn each minute tick into one widget update
		// broadcast.
		WeatherService service = Robolectric.buildService(WeatherService.class).create().get();
		app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		idle();
		assertEquals(1, broadcasts(widget.ACTION_WIDGET_UPDATE).size());
		// After onDestroy a tick must send nothing, so the count stays at 1.
		service.onDestroy();
		app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		idle();
		assertEquals(1, broadcasts(widget.ACTION_WIDGET_UPDATE).size());
		// A boot broadcast must start the service again.
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(WeatherService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
	}
}
