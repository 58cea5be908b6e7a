/*
 * Exercises the weather settings screen under Robolectric: the first-run unpacking of every
 * drawable into PNG files behind a progress dialog, the absence of that dialog once all files
 * exist, the resumption of an unpacking that lost its last file, and the update-interval spinner
 * and resume writing their preferences.
 */
package ru.lorveto.weatherwidget_free;

import static org.junit.Assert.*;
import static ru.lorveto.weatherwidget_free.Host.*;

import android.app.ProgressDialog;
import android.os.Environment;
import android.widget.Spinner;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The icons unpacked on the first start, the update interval and the sharpness. */
@RunWith(RobolectricTestRunner.class)
public class WeatherSettingsTest {

	@Test
	public void theFirstStartUnpacksEveryDrawableAsPng() throws Exception {
		unpackIcons();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The dialog's final progress must equal the number of drawable resource fields, so every
		// drawable was counted once, and the dialog must be dismissed by the end.
		assertEquals(R.drawable.class.getFields().length, progress.getProgress());
		assertFalse(progress.isShowing());
		File skin = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app().getPackageName() + "/standart");
		for (Field f : R.drawable.class.getFields()) {
			byte[] png = Files.readAllBytes(new File(skin, f.getName() + ".png").toPath());
			// Bytes 1 to 3 of a PNG file read PNG after the signature's leading byte, so this
			// checks that each file is really PNG-encoded rather than merely present.
			assertEquals(f.getName(), "PNG", new String(png, 1, 3, "US-ASCII"));
		}
		// After the reset, a second start with every file in place must open no dialog at all.
		ShadowDialog.reset();
		Robolectric.buildActivity(weather_prefs.class).setup();
		assertNull(ShadowDialog.getLatestDialog());
		// an unpacking cut short leaves the folder without its last files: the next start resumes
		File last = new File(skin, R.drawable.class.getFields()[R.drawable.class.getFields().length - 1].getName() + ".png");
		last.delete();
		unpackIcons();
		assertTrue(last.exists());
	}

	@Test
	@Config(qualifiers = "xxhdpi")
	public void theIntervalSpinnerStoresItsPositionAndResumingStoresTheSharpness() {
		weather_prefs screen = Robolectric.buildActivity(weather_prefs.class).setup().get();
		Spinner interval = screen.findViewById(R.id.spinner3);
		assertEquals(7, interval.getAdapter().getCount());
		assertEquals(app().getString(R.string.manually), interval.getAdapter().getItem(6));
		interval.setSelection(4);
		idle();
		// The spinner position is stored as is: position 4 gives upd_time 4. Under the xxhdpi
		// qualifier set on this test, resuming the screen must store a sharpness of 1.7.
		assertEquals(4, prefs().getInt("upd_time", 0));
		assertEquals(1.7f, prefs().getFloat("sharpness", 0), 0.001);
	}
}
