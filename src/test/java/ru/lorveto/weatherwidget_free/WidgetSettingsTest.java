/*
 * Checks that the widget settings screen writes each control to preferences and reacts to it. The
 * controls are the check boxes for the 24-hour clock, clocks, bold hour and notification; the
 * on-top notification box; the clock-app spinner built from installed packages; and the units and
 * notification-icon spinners. Widget update broadcasts sent by the clicks are counted against a
 * baseline taken after the screen has settled.
 */
package ru.lorveto.weatherwidget_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.lorveto.weatherwidget_free.Host.*;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.Spinner;
import classes.textimage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The widget settings' check boxes and spinners. */
@RunWith(RobolectricTestRunner.class)
public class WidgetSettingsTest {

	@Test
	public void eachCheckBoxStoresItsKeyAndOnTopShowsOrRemovesTheNotification() {
		prefs().edit().putInt("units", 1).commit();
		widget_prefs screen = Robolectric.buildActivity(widget_prefs.class).setup().get();
		idle();
		// The baseline is taken after idling, so broadcasts sent while the screen opens are not
		// counted.
		int updates = broadcasts(widget.ACTION_WIDGET_UPDATE).size();
		int[] boxes = { R.id.checkBox1, R.id.checkBox2, R.id.bold_hour, R.id.checkBox3 };
		String[] keys = { "24hour", "clocks", "bold_hour", "notification" };
		// Holds each key's expected value after one click on its box. The four clicks together
		// must send exactly three more update broadcasts.
		boolean[] after = { true, false, false, true };
		clickEach(screen, boxes, keys, after);
		idle();
		assertEquals(updates + 3, broadcasts(widget.ACTION_WIDGET_UPDATE).size());
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		CheckBox onTop = screen.findViewById(R.id.checkBox_notif_top);
		onTop.performClick();
		assertTrue(prefs().getBoolean("notification_ontop", false));
		// Checking the on-top box posts exactly one notification, and unchecking it removes that
		// notification.
		assertEquals(1, shadowOf(nm).size());
		onTop.performClick();
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void theClockAppSpinnerListsInstalledAppsAndStoresTheChoice() {
		installApp("org.example.clock");
		installApp("com.example.alarm");
		widget_prefs screen = Robolectric.buildActivity(widget_prefs.class).setup().get();
		Spinner apps = screen.findViewById(R.id.Spinner01);
		assertEquals(app().getString(R.string.defclock), ((textimage) apps.getAdapter().getItem(0)).text);
		int clock = -1;
		// Item 0 is the default-clock entry. From item 1 onward the package names must be strictly
		// ascending, which also rules out duplicates.
		for (int i = 1; i < apps.getAdapter().getCount(); i++) {
			if ("org.example.clock".equals(((textimage) apps.getAdapter().getItem(i)).text))
				clock = i;
			if (i > 1)
				assertTrue(((textimage) apps.getAdapter().getItem(i - 1)).text.compareTo(((textimage) apps.getAdapter().getItem(i)).text) < 0);
		}
		apps.setSelection(clock);
		idle();
		assertEquals("org.example.clock", prefs().getString("clockapp", ""));
		// A fresh screen restores its selection from the stored package and lands on the same
		// position.
		assertEquals(clock, Robolectric.buildActivity(widget_prefs.class).setup().get().<Spinner>findViewById(R.id.Spinner01).getSelectedItemPosition());
		apps.setSelection(0);
		idle();
		// Choosing the default entry stores the literal standart, not an empty string.
		assertEquals("standart", prefs().getString("clockapp", ""));
	}

	@Test
	public void theUnitsAndNotificationIconSpinnersStoreTheirPosition() {
		widget_prefs screen = Robolectric.buildActivity(widget_prefs.class).setup().get();
		Spinner units = screen.findViewById(R.id.spinner_units_1);
		assertEquals(app().getString(R.string.widget_prefs_4), units.getAdapter().getItem(1));
		units.setSelection(1);
		screen.<Spinner>findViewById(R.id.spinner_notif_icon).setSelection(1);
		idle();
		assertEquals(1, prefs().getInt("units", 0));
		assertEquals(1, prefs().getInt("notif_icon", 0));
	}
}
