/*
 * Drives the appearance screen under Robolectric and reads the results back from the shared
 * preferences. open() first creates the two skin folders under external storage, because the skin
 * spinner is filled from them. pick() works the colour picker that the colour buttons open: it
 * sets its three bars and presses OK. The tests check that each control writes its key, that the
 * gradient check box swaps the colour block for the gradient button, and that a picked colour is
 * both stored and drawn into its swatch.
 */
package ru.lorveto.weatherwidget_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.lorveto.weatherwidget_free.Host.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import classes.textimage;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import ru.lorveto.weatherwidget_free.utils.HSVColorPickerDialog;

/** The appearance settings, and the colour picker they open. */
@RunWith(RobolectricTestRunner.class)
public class AppearanceTest {

	static appereance_prefs open() {
		for (String skin : new String[] { "standart", "dark" })
			new File(Environment.getExternalStorageDirectory(), "Android/data/" + app().getPackageName() + "/" + skin).mkdirs();
		// setup() runs the activity through create, start and resume, so its views are filled when
		// the test reads them.
		return Robolectric.buildActivity(appereance_prefs.class).setup().get();
	}

	/** Sets the open picker's hue, saturation and value bars and presses OK. */
	static void pick(int hue, int saturation, int value) {
		// The picker is taken as the newest dialog, so it must have been opened by a click just
		// before this call.
		HSVColorPickerDialog picker = (HSVColorPickerDialog) ShadowDialog.getLatestDialog();
		assertTrue(picker.isShowing());
		// Child 0 of the picker's layout is the colour swatch, which is why the bars are read at
		// indexes 1 to 3.
		LinearLayout bars = (LinearLayout) shadowOf((AlertDialog) picker).getView();
		((SeekBar) bars.getChildAt(1)).setProgress(hue);
		((SeekBar) bars.getChildAt(2)).setProgress(saturation);
		((SeekBar) bars.getChildAt(3)).setProgress(value);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper so that the dialog's dismissal and the listener's work finish
		// before the checks.
		idle();
		assertFalse(picker.isShowing());
	}

	@Test
	public void skinsCheckBoxesAndBarsStoreTheirKeys() {
		appereance_prefs screen = open();
		Spinner skins = screen.findViewById(R.id.Spinner02);
		assertEquals(2, skins.getAdapter().getCount());
		// The adapter order of the two skins is not fixed, so the index of "dark" is looked up
		// rather than assumed.
		int dark = "dark".equals(((textimage) skins.getAdapter().getItem(0)).text) ? 0 : 1;
		skins.setSelection(dark);
		idle();
		assertEquals("dark", prefs().getString("skin", ""));
		int[] boxes = { R.id.checkBox_font, R.id.checkBox_icons, R.id.no_shadows_check, R.id.checkBox_splitters };
		String[] keys = { "medium_font", "text_icons", "no_shadows", "splitters" };
		// The fourth key is expected to read false after its click, so the splitters box toggles
		// from checked, while the other three toggle to true.
		boolean[] after = { true, true, true, false };
		clickEach(screen, boxes, keys, after);
		((SeekBar) screen.findViewById(R.id.seekBar1)).setProgress(4);
		((SeekBar) screen.findViewById(R.id.SeekBar3)).setProgress(10);
		((SeekBar) screen.findViewById(R.id.SeekBar4)).setProgress(25);
		// Opacity is stored as the raw progress, but text size and clock size are stored 20 above
		// it: progress 10 gives 30 and progress 25 gives 45.
		assertEquals(4, prefs().getInt("opacity", 0));
		assertEquals(30, prefs().getInt("text_size", 0));
		assertEquals(45, prefs().getInt("clock_size", 0));
	}

	@Test
	public void opensWithNoSkinsBeforeTheDataFolderExists() {
		appereance_prefs screen = Robolectric.buildActivity(appereance_prefs.class).setup().get();
		assertEquals(0, screen.<Spinner>findViewById(R.id.Spinner02).getAdapter().getCount());
	}

	@Test
	public void useGradientSwapsTheColourBlockForTheGradientButton() {
		appereance_prefs screen = open();
		View colours = screen.findViewById(R.id.color_block), gradient = screen.findViewById(R.id.gradient_settings_button);
		assertEquals(View.VISIBLE, colours.getVisibility());
		assertEquals(View.GONE, gradient.getVisibility());
		((CheckBox) screen.findViewById(R.id.use_gradient)).performClick();
		assertTrue(prefs().getBoolean("use_gradient", false));
		assertEquals(View.GONE, colours.getVisibility());
		assertEquals(View.VISIBLE, gradient.getVisibility());
		gradient.performClick();
		assertEquals(gradient_settings.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aColourPickedInThePickerIsStoredAndShown() {
		appereance_prefs screen = open();
		screen.findViewById(R.id.button1_ap).performClick();
		pick(120, 100, 100);
		// Hue 120 at full saturation and value is pure green, 0xFF00FF00.
		assertEquals(0xFF00FF00, prefs().getInt("text_color", 0));
		screen.findViewById(R.id.button1_ap2).performClick();
		pick(240, 50, 80);
		// Hue 240, 50 % and 80 % give R = G = 0x66 and B = 0xCC, so 0xFF6666CC.
		assertEquals(0xFF6666CC, prefs().getInt("back_color", 0));
		BitmapDrawable swatch = (BitmapDrawable) ((ImageView) screen.findViewById(R.id.imageView1_ap2)).getDrawable();
		// The colour is concatenated as a signed decimal int, matching how the shadow bitmap's
		// description records a fill colour.
		assertTrue(shadowOf(swatch.getBitmap()).getDescription().contains("draw color " + 0xFF6666CC));
		screen.findViewById(R.id.button1_ap).performClick();
		((HSVColorPickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Cancel has no listener, so the stored text colour stays the green picked above.
		assertEquals(0xFF00FF00, prefs().getInt("text_color", 0));
	}
}
