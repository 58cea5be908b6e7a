/*
 * Runs the gradient editor under Robolectric with the canvas shadow that records shaders. The
 * colour list is read back as a ";"-joined string, the same form as the stored gradient_colors
 * value, so the list and the preference can be compared directly. control() taps one colour and
 * presses a button of the dialog it opens. The single test adds a colour through the picker, moves
 * and deletes colours, changes the direction, checks the preview draws a gradient, and submits.
 */
package ru.lorveto.weatherwidget_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.lorveto.weatherwidget_free.Host.*;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import classes.textimage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The gradient editor. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.DrawnCanvas.class)
public class GradientTest {

	static String colours(gradient_settings screen) {
		ListView list = screen.findViewById(R.id.gradient_colors);
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			all.append(i == 0 ? "" : ";").append(((textimage) list.getAdapter().getItem(i)).text);
		return all.toString();
	}

	/** Taps the colour at pos and presses a button of the dialog that opens. */
	static void control(gradient_settings screen, int pos, int button) {
		ListView list = screen.findViewById(R.id.gradient_colors);
		// performItemClick needs a row view, so one is built from the adapter for that position.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(button).performClick();
		idle();
	}

	@Test
	public void editsTheColourListAndItsDirectionAndSubmits() {
		gradient_settings screen = Robolectric.buildActivity(gradient_settings.class).setup().get();
		// The default list is opaque black (-16777216 is 0xFF000000) followed by white (-1).
		assertEquals("-16777216;-1", colours(screen));
		screen.findViewById(R.id.add_color).performClick();
		// Hue 0 at full saturation and value is red, 0xFFFF0000, which is -65536.
		AppearanceTest.pick(0, 100, 100);
		assertEquals("-16777216;-1;-65536", prefs().getString("gradient_colors", ""));
		assertEquals("-16777216;-1;-65536", colours(screen));
		// Moving the last colour up swaps it with the one above it.
		control(screen, 2, R.id.gradient_up);
		assertEquals("-16777216;-65536;-1", prefs().getString("gradient_colors", ""));
		control(screen, 0, R.id.gradient_down);
		assertEquals("-65536;-16777216;-1", colours(screen));
		// Moving the first colour up leaves the list as it was.
		control(screen, 0, R.id.gradient_up);
		assertEquals("-65536;-16777216;-1", colours(screen));
		control(screen, 1, R.id.gradient_delete);
		assertEquals("-65536;-1", prefs().getString("gradient_colors", ""));
		// With only two colours left, delete is refused with a toast and the list keeps both.
		control(screen, 1, R.id.gradient_delete);
		assertEquals(app().getString(R.string.del_color_error), ShadowToast.getTextOfLatestToast());
		assertEquals("-65536;-1", colours(screen));

		Spinner direction = screen.findViewById(R.id.gradient_direction);
		// The spinner's position is stored as gradient_degree, so position 2 is stored as 2.
		direction.setSelection(2);
		idle();
		assertEquals(2, prefs().getInt("gradient_degree", 0));
		prefs().edit().putBoolean("use_gradient", true).commit();
		direction.setSelection(3);
		idle();
		ImageView preview = screen.findViewById(R.id.gradient_preview);
		// The preview is expected to draw with a shader once use_gradient is on; DrawnCanvas tags
		// such a rounded rectangle with "gradient".
		assertTrue(shadowOf(((BitmapDrawable) preview.getDrawable()).getBitmap()).getDescription().contains("gradient"));

		screen.findViewById(R.id.submit_gradient).performClick();
		idle();
		// Submitting sends exactly one widget update broadcast and finishes the editor.
		assertEquals(1, broadcasts(widget.ACTION_WIDGET_UPDATE).size());
		assertTrue(screen.isFinishing());
	}
}
