/*
 * Opens the settings list under Robolectric and checks its four rows, the first-start jump to the
 * weather settings, and where each row and menu item leads. started() turns the next started
 * intent into a class name, or into action and data for an intent with no component, so explicit
 * screens and the store link can be compared the same way. The about screen is also checked for
 * its two texts.
 */
package ru.lorveto.weatherwidget_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.lorveto.weatherwidget_free.Host.*;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import classes.textimage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings list, its rows and menu, the about screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsListTest {

	static String started() {
		Intent next = shadowOf(app()).getNextStartedActivity();
		// Returns null once no started intents are left, which the first-start test uses to show
		// that nothing new was started.
		return next == null ? null : next.getComponent() == null ? next.getAction() + " " + next.getData() : next.getComponent().getClassName();
	}

	@Test
	public void showsFourRowsAndOpensTheWeatherSettingsOnlyOnTheFirstStart() {
		MainActivity list = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView rows = list.findViewById(R.id.listView1);
		assertEquals(4, rows.getAdapter().getCount());
		String[] titles = { "Weather settings", "Widget settings", "Appearance", "Full version" };
		for (int i = 0; i < 4; i++) {
			textimage row = (textimage) rows.getAdapter().getItem(i);
			assertEquals(titles[i], row.text);
			// Only the first three rows carry an icon; the last row's icon is null.
			assertEquals(i < 3, row.im != null);
			assertEquals(titles[i], ((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.spinnerTarget_custom)).getText());
		}
		// On a first start the list also opens the weather settings and stores first = false.
		assertEquals(weather_prefs.class.getName(), started());
		assertFalse(prefs().getBoolean("first", true));
		Robolectric.buildActivity(MainActivity.class).setup();
		// A second start, with first already false, starts nothing.
		assertNull(started());
	}

	@Test
	public void eachRowOpensItsScreen() {
		// Marks the first start as done so that no weather settings start sits ahead of the rows'
		// intents.
		prefs().edit().putBoolean("first", false).commit();
		MainActivity list = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView rows = list.findViewById(R.id.listView1);
		String[] opens = { weather_prefs.class.getName(), widget_prefs.class.getName(), appereance_prefs.class.getName(),
				Intent.ACTION_VIEW + " https://play.google.com/store/apps/details?id=ru.lorveto.weatherwidget" };
		for (int i = 0; i < 4; i++) {
			rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
			assertEquals(opens[i], started());
		}
	}

	@Test
	public void theMenusOpenTheWeekScreenTheAboutScreenAndTheSettings() {
		MainActivity list = Robolectric.buildActivity(MainActivity.class).setup().get();
		// This list was started without setting first, so its first-start intent is cleared before
		// the menu checks.
		shadowOf(app()).clearNextStartedActivities();
		chooseMenu(list, R.string.weekweather);
		assertEquals(all_weather.class.getName(), started());
		chooseMenu(list, R.string.about);
		assertEquals(about.class.getName(), started());
		// Gives the week screen a stored first day before it is created.
		prefs().edit().putString("day0", "2026-12-16").commit();
		all_weather week = Robolectric.buildActivity(all_weather.class).create().get();
		chooseMenu(week, R.string.about);
		assertEquals(about.class.getName(), started());
		chooseMenu(week, R.string.preferences);
		assertEquals(MainActivity.class.getName(), started());
		about screen = Robolectric.buildActivity(about.class).setup().get();
		assertEquals(app().getString(R.string.about_name), ((TextView) screen.findViewById(R.id.textView_about1)).getText());
		assertEquals(app().getString(R.string.about_developer), ((TextView) screen.findViewById(R.id.textView_about2)).getText());
	}
}
