/*
 * Drives the all_weather week screen over a forecast for London that is loaded through the widget
 * update broadcast. It checks the texts shown for the chosen day, switching days by tap and swipe,
 * night icons outside each day's daylight, Fahrenheit conversion and the screen finishing on
 * pause. Each test starts from loadLondon, which waits until the updated time is set and gives
 * Wallpaper.image a 1080 by 1920 bitmap. One test clears the preferences and the wallpaper to see
 * the screen before any load, and the last test checks FastBlur directly on a one-row bitmap.
 */
package ru.lorveto.weatherwidget_free;

import static org.junit.Assert.*;
import static ru.lorveto.weatherwidget_free.Host.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import java.time.LocalDate;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import ru.lorveto.weatherwidget_free.utils.FastBlur;

/** The week screen over a loaded forecast, and the blur behind it. */
@RunWith(RobolectricTestRunner.class)
public class WeekScreenTest {
	@Rule
	public Host.Servers servers = new Host.Servers();

	@Before
	public void loadLondon() {
		prefs().edit().putString("city", "London").commit();
		app().sendBroadcast(new android.content.Intent(app(), widget.class).setAction(widget.ACTION_WIDGET_UPDATE).putExtra("com", "update"));
		// The tests read forecast keys such as day0mfrom from preferences, so each test must wait
		// until the updated time turns positive before it opens the screen.
		waitFor(() -> prefs().getLong("updated", 0) > 0);
		// With a bitmap wallpaper, the first test expects the screen background to be a
		// BitmapDrawable. The second test sets the wallpaper to null to cover the other case.
		Wallpaper.image = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
	}

	static String text(all_weather screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Sends a down event and an up event 100 ms apart at y 5, with no move events between them. It
	 * then runs a second of main-looper time so that posted work completes. A swipe from x 400 to
	 * x 100 advances day_clicked by one, and the reverse swipe steps it back.
	 */
	static void swipe(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 5, 0));
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void showsTheChosenDayAndChangesItOnTapAndSwipe() {
		ActivityController<all_weather> controller = Robolectric.buildActivity(all_weather.class).setup();
		all_weather screen = controller.get();
		LocalDate today = LocalDate.now();
		assertEquals("Today", text(screen, R.id.textView2_today1));
		assertEquals(String.format("%02d.%02d.%d", today.getDayOfMonth(), today.getMonthValue(), today.getYear()), text(screen, R.id.textView2_today2));
		String details = text(screen, R.id.textView1_today2);
		// Sunrise and sunset are checked by their labels only, since their times are not fixed by
		// this test.
		for (String part : new String[] { "City: London", "Weather: Light rain", "Wind: 4.6 m/s SW", "Humidity: 81 %", "Pressure: 759 mmHg", "Sunrise: ", "Sunset: " })
			assertTrue(details, details.contains(part));
		assertEquals("from " + prefs().getString("day0mfrom", "") + "° to " + prefs().getString("day0mto", "") + "°", text(screen, R.id.tw_for_day_2));
		assertEquals(all_weather.getFullDayNameLittle(today.plusDays(1).toString()) + " ", text(screen, R.id.textday2));
		assertTrue(screen.findViewById(R.id.allweather_view).getBackground() instanceof BitmapDrawable);

		// Tapping the third day cell selects index 2, where today is 0. The heading then shows
		// that date's weekday name, formatted by %tA in the default locale, instead of Today.
		screen.findViewById(R.id.thirddayll).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(2, screen.day_clicked);
		assertEquals(String.format("%tA", java.sql.Date.valueOf(today.plusDays(2))), text(screen, R.id.textView2_today1));
		assertTrue(text(screen, R.id.textView1_today2).contains("Weather: " + prefs().getString("day2short", "")));
		View panel = screen.findViewById(R.id.moveevent_layout);
		swipe(panel, 400, 100);
		assertEquals(3, screen.day_clicked);
		// After moving to day 3, this range comes from the d-suffixed keys. Today's range on
		// tw_for_day_2 uses the m-suffixed keys, and tw_for_day_8 uses the n-suffixed ones.
		assertEquals("from " + prefs().getString("day3dfrom", "") + "° to " + prefs().getString("day3dto", "") + "°", text(screen, R.id.tw_for_day_4));
		swipe(panel, 100, 400);
		assertEquals(2, screen.day_clicked);

		// The screen must finish itself as soon as it is paused.
		controller.pause();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void opensBeforeTheFirstLoadAndClosesOverAWallpaperThatIsNoBitmap() {
		// With no stored forecast, the heading texts are empty and the range shows only the unit
		// sign, here ℉ because units is 1. A null wallpaper must not stop the pause from finishing
		// the screen.
		prefs().edit().clear().putInt("units", 1).commit();
		Wallpaper.image = null;
		ActivityController<all_weather> controller = Robolectric.buildActivity(all_weather.class).setup();
		assertEquals("", text(controller.get(), R.id.textView2_today1) + text(controller.get(), R.id.textView2_today2));
		assertEquals("from ℉ to ℉", text(controller.get(), R.id.tw_for_day_2));
		controller.pause();
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void theStripShowsNightIconsOutsideEachDaysDaylight() {
		// Day 2's daylight spans minutes 0 to 1439, so its icon keeps the day variant skc_d. Day
		// 3's sunrise at minute 1439 leaves it showing the night variant bkn_n.
		prefs().edit().putInt("day2sunrise", 0).putInt("day2sunset", 1439).putInt("day3sunrise", 1439).commit();
		all_weather screen = Robolectric.buildActivity(all_weather.class).setup().get();
		assertTrue(icon(screen, R.id.imagev_3).endsWith("/skc_d.png"));
		assertTrue(icon(screen, R.id.imagev_4).endsWith("/bkn_n.png"));
	}

	/**
	 * Returns the file path that the shown bitmap was decoded from, as recorded by Robolectric's
	 * shadow bitmap, so icons can be told apart by file name.
	 */
	static String icon(all_weather screen, int id) {
		return Shadows.shadowOf(((BitmapDrawable) ((android.widget.ImageView) screen.findViewById(id)).getDrawable()).getBitmap()).getCreatedFromPath();
	}

	@Test
	public void showsTheTemperaturesInFahrenheit() {
		prefs().edit().putInt("units", 1).commit();
		all_weather screen = Robolectric.buildActivity(all_weather.class).setup().get();
		// Converts today's stored Celsius night minimum the way the text is expected to. For
		// example, 6 gives 6 * 9 / 5 + 32 = 42.8, which rounds to 43.
		long from = Math.round(Float.valueOf(prefs().getString("day0nfrom", "")) * 9 / 5 + 32);
		assertTrue(text(screen, R.id.tw_for_day_8).startsWith("from " + from + "℉ to "));
	}

	@Test
	public void theBlurSpreadsEachPixelOverItsRadius() {
		Bitmap line = Bitmap.createBitmap(7, 1, Bitmap.Config.ARGB_8888);
		line.eraseColor(Color.BLACK);
		line.setPixel(3, 0, Color.rgb(255, 90, 30));
		// With radius 1, each output pixel averages itself and its two neighbours. The coloured
		// pixel at x 3 therefore spreads a third of each channel over x 2 to 4: 255 / 3 = 85, 90 /
		// 3 = 30 and 30 / 3 = 10, while the other pixels stay black. Passing false leaves the
		// input untouched and returns a new bitmap.
		Bitmap copy = FastBlur.doBlur(line, 1, false);
		assertNotSame(line, copy);
		assertEquals(Color.rgb(255, 90, 30), line.getPixel(3, 0));
		int[] expected = { Color.BLACK, Color.BLACK, Color.rgb(85, 30, 10), Color.rgb(85, 30, 10), Color.rgb(85, 30, 10), Color.BLACK, Color.BLACK };
		for (int x = 0; x < 7; x++)
			assertEquals("x=" + x, expected[x], copy.getPixel(x, 0));
		// Passing true writes the blur into the input bitmap and returns that same bitmap.
		assertSame(line, FastBlur.doBlur(line, 1, true));
		assertEquals(Color.rgb(85, 30, 10), line.getPixel(4, 0));
	}
}
