/*
 * Loads weather from the test servers under Robolectric and checks what lands in the shared
 * preferences. The Servers rule starts the servers before each test and stops them after it.
 * saveCity types a city into the weather settings and presses save. loadIn does the same with the
 * default time zone switched for the duration and waits for the load. Tests cover the stored
 * current values, the per-day parts, day and night icons, local sun times, an unknown city, the
 * location button, the update menu and the notification.
 */
package ru.lorveto.weatherwidget_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.lorveto.weatherwidget_free.Host.*;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The weather load from the stand-in servers and what starts and follows it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.DrawnCanvas.class)
public class WeatherLoadTest {
	/**
	 * A public field annotated as a rule is applied by JUnit around every test in this class.
	 */
	@Rule
	public Host.Servers servers = new Host.Servers();

	static void saveCity(String city) {
		weather_prefs screen = Robolectric.buildActivity(weather_prefs.class).setup().get();
		((EditText) screen.findViewById(R.id.editText1)).setText(city);
		screen.findViewById(R.id.button1_save).performClick();
	}

	/** Saves the city and waits for its load on a device set to this time zone. */
	static void loadIn(TimeZone zone, String city) {
		// The default zone is global to the JVM, so it is restored in finally to keep other tests
		// unaffected.
		TimeZone before = TimeZone.getDefault();
		TimeZone.setDefault(zone);
		try {
			saveCity(city);
			// Saving starts the load in the background; updated turns positive once the result is
			// stored.
			waitFor(() -> prefs().getLong("updated", 0) > 0);
		} finally {
			TimeZone.setDefault(before);
		}
	}

	@Test
	public void savingACityLoadsItsWeatherAndRepaints() {
		saveCity("london");
		waitFor(() -> prefs().getLong("updated", 0) > 0);
		assertEquals("london", prefs().getString("city", ""));
		assertEquals("7", prefs().getString("temp", ""));
		assertEquals("Light rain", prefs().getString("weath", ""));
		assertTrue(prefs().getString("image", "").startsWith("bkn_-ra_"));
		assertEquals("759", prefs().getString("pressure", ""));
		assertEquals("81", prefs().getString("humidity", ""));
		assertEquals("4.6", prefs().getString("wind_speed", ""));
		assertEquals("SW", prefs().getString("wind_dir", ""));
		assertEquals(6, prefs().getInt("min", 99));
		assertEquals(10, prefs().getInt("max", 99));
		// day6 holds the date six days after today, so the stored forecast runs from today through
		// day6.
		assertEquals(java.time.LocalDate.now().plusDays(6).toString(), prefs().getString("day6", ""));
		assertEquals("bkn_-sn_d", prefs().getString("day6imgd", ""));
		assertEquals("NE", prefs().getString("day6winddir", ""));
		assertFalse(prefs().getBoolean("error_on_load", true));
		assertFalse(broadcasts(widget.REPAINT_WIDGET).isEmpty());
	}

	@Test
	public void theThreeHourFeedFillsThePartsOfEachDay() {
		loadIn(TimeZone.getTimeZone("UTC"), "London");
		// daily min/max of tomorrow are 2 and 8; its periods at 09, 15, 18 and 21 o'clock differ
		assertEquals("4", prefs().getString("day1mfrom", ""));
		assertEquals("5", prefs().getString("day1mto", ""));
		assertEquals("7", prefs().getString("day1dfrom", ""));
		assertEquals("8", prefs().getString("day1dto", ""));
		assertEquals("7", prefs().getString("day1efrom", ""));
		assertEquals("4", prefs().getString("day1nfrom", ""));
		assertEquals("bkn_-ra_n", prefs().getString("day0imgn", ""));
		// London's sun sets before 18:00, so the 18 o'clock period gives the evening a night icon
		assertEquals("bkn_-ra_n", prefs().getString("day0imge", ""));
	}

	@Test
	public void aLoadBeforeSunriseStoresTheNightIcon() {
		// a zone where it is now past midnight and before one o'clock; London's sunrise (08:03 UTC)
		// or, in the hours of London's sunrise and sunset, Moscow's (05:55 UTC) is still to come
		int hour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
		// The offset (36 - hour) % 24 - 12 always puts the local time between 00:00 and 01:00. At
		// 10 UTC it gives -10, so local time is midnight; at 13 UTC it gives +11, so local time is
		// 24, again midnight. The offsets range from -12 to +11.
		loadIn(TimeZone.getTimeZone(ZoneOffset.ofHours((36 - hour) % 24 - 12)), hour == 8 || hour == 15 ? "Moscow" : "London");
		// The image is passed as the message, so a failure shows the stored value.
		assertTrue(prefs().getString("image", ""), prefs().getString("image", "").endsWith("_n"));
	}

	@Test
	public void theSunTimesAreTheDevicesLocalMinutes() {
		// Los Angeles, 8 hours behind UTC: sunrise 14:52 and sunset 00:46 UTC
		loadIn(TimeZone.getTimeZone("America/Los_Angeles"), "Los Angeles");
		// 14:52 UTC minus 8 hours is 06:52, which is 412 minutes after midnight.
		assertEquals(6 * 60 + 52, prefs().getInt("day0sunrise", 0));
		// 00:46 UTC minus 8 hours is 16:46 of the previous local day, which is 1006 minutes.
		assertEquals(16 * 60 + 46, prefs().getInt("day0sunset", 0));
	}

	@Test
	public void anUnknownCityKeepsTheOldWeatherAndShowsTheError() {
		saveCity("Madrid");
		waitFor(() -> prefs().getLong("updated", 0) > 0);
		saveCity("Atlantis");
		String error = app().getString(R.string.error_on_load);
		waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(prefs().getBoolean("error_on_load", false));
		// After the failed load the temperature and condition are still those of the earlier
		// Madrid load.
		assertEquals("11", prefs().getString("temp", ""));
		assertEquals("Clear", prefs().getString("weath", ""));
	}

	@Test
	public void myLocationFillsTheCityOfThisMachinesAddress() {
		weather_prefs screen = Robolectric.buildActivity(weather_prefs.class).setup().get();
		screen.findViewById(R.id.button1_main).performClick();
		EditText city = screen.findViewById(R.id.editText1);
		// Filled in the background, so the test waits for the field's text rather than reading it
		// at once.
		waitFor(() -> "London".equals(city.getText().toString()));
	}

	@Test
	public void theUpdateMenuOfTheSettingsListLoadsTheWeather() {
		// updated is already set, so this test waits on the temperature turning into Moscow's -6
		// instead.
		prefs().edit().putString("city", "Moscow").putLong("updated", System.currentTimeMillis()).commit();
		MainActivity list = Robolectric.buildActivity(MainActivity.class).setup().get();
		chooseMenu(list, R.string.updateweather);
		assertEquals(app().getString(R.string.tryupdate), ShadowToast.getTextOfLatestToast());
		waitFor(() -> "-6".equals(prefs().getString("temp", "")));
	}

	@Test
	public void aLoadWithNotificationOnPostsIt() throws Exception {
		// Units 1 stores Fahrenheit, which the ticker below shows as 45 °F for 7 °C.
		prefs().edit().putBoolean("notification", true).putBoolean("notification_ontop", true).putInt("units", 1).commit();
		saveCity("London");
		waitFor(() -> prefs().getLong("updated", 0) > 0);
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals("London 45 °F Light rain", n.tickerText.toString());
		assertTrue((n.flags & Notification.FLAG_NO_CLEAR) != 0);
		// The icon depends on whether the stored image is the night or the day variant.
		assertEquals(prefs().getString("image", "").endsWith("_n") ? R.drawable.bkn_minus_ra_n : R.drawable.bkn_minus_ra_d, n.icon);
		android.view.View view = n.contentView.apply(app(), null);
		String shown = drawn(view) + texts(view);
		// 6 °C and 10 °C become 43 °F (42.8 rounded) and 50 °F.
		assertTrue(shown, shown.contains("Light rain 43°/50°  81 %"));
		// Sending the content intent starts the week screen.
		n.contentIntent.send();
		idle();
		Intent week = shadowOf(app()).getNextStartedActivity();
		assertEquals(all_weather.class.getName(), week.getComponent().getClassName());
	}
}
