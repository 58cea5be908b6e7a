/*
 * Walks the app as a user would, with real test servers and native graphics, and saves screenshots
 * as PNG files. The launcher activity is found through the package manager and started. The
 * weather settings that the first start queues are then opened and a city is saved, and the walk
 * waits for the icons to unpack and the load to finish. After that the four widgets are placed,
 * each queued service is run and a time tick is sent. Each widget's view is saved at its launcher
 * size, and the week screen is shot over a set wallpaper. The servers are stopped even if a step
 * fails.
 */
package ru.lorveto.weatherwidget_free;

import static org.robolectric.Shadows.shadowOf;
import static ru.lorveto.weatherwidget_free.Host.*;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import stubs.StubServers;

/**
 * The app started on its host, as the README's start command runs it (not part of the test run):
 * the launcher starts the launcher activity of the manifest, the user saves a city on the weather
 * settings that the first start opens, the home screen places the four widgets, and the device
 * runs the service and the broadcasts. Screenshots go to target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	/**
	 * Relative to the working directory the test runs in.
	 */
	static final File OUT = new File("target/screenshots");

	static void save(String name, View view, int width, int height) throws Exception {
		// Measures and lays out at exactly the given size, so a detached view such as a widget's
		// gets a real size before it is drawn.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		Bitmap shot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Fills the bitmap with a solid colour first, so any area the view leaves transparent
		// shows that colour rather than transparency.
		shot.eraseColor(Color.rgb(38, 70, 83));
		view.draw(new Canvas(shot));
		OUT.mkdirs();
		File file = new File(OUT, name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
	}

	static void screen(String name, Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Uses the decor view's own size, which is only set once the activity has been laid out by
		// setup().
		save(name, root, root.getWidth(), root.getHeight());
	}

	@SuppressWarnings("unchecked")
	static Activity launch(Intent intent) throws Exception {
		// Builds whatever activity class the intent names, so intents taken from the
		// started-activity queue can be launched as they are.
		return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}

	@Test
	public void start() throws Exception {
		// Moves Robolectric's clock to the wall clock, so times the app stores and shows match the
		// real date.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		StubServers servers = StubServers.start();
		try {
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
			// Takes the first activity that answers the launcher intent for this package.
			ResolveInfo launcher = app().getPackageManager().queryIntentActivities(main, 0).get(0);
			Activity list = launch(main.setClassName(app(), launcher.activityInfo.name));
			screen("settings-list", list);

			// The first start queued the weather settings, so the next started activity is that
			// screen.
			Activity weather = launch(shadowOf(app()).getNextStartedActivity());
			// windspeed.png is waited for as the sign that the icons have been unpacked into the
			// standart skin folder.
			waitFor(() -> new File(android.os.Environment.getExternalStorageDirectory(), "Android/data/" + app().getPackageName() + "/standart/windspeed.png").exists());
			((EditText) weather.findViewById(R.id.editText1)).setText("London");
			weather.findViewById(R.id.button1_save).performClick();
			// updated becomes non-zero only when the weather load has been stored.
			waitFor(() -> prefs().getLong("updated", 0) > 0);
			screen("weather-settings", weather);

			int[] ids = { place(widget.class, R.layout.new_widget_41), place(widget_2.class, R.layout.new_widget_42),
					place(widget_3.class, R.layout.new_widget_21), place(widget_4.class, R.layout.new_widget_41_five) };
			// Drains the queue of started services, building a WeatherService for each and
			// starting it.
			for (Intent service; (service = shadowOf(app()).getNextStartedService()) != null;)
				Robolectric.buildService(WeatherService.class, service).create().startCommand(0, 1);
			// A time tick reaches the receiver that the service registered, which asks the widgets
			// to update.
			app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
			idle();
			// The sizes are in dp and scaled to pixels; at density 1.0 the 4x1 widget is 320 by 80
			// pixels.
			float dp = app().getResources().getDisplayMetrics().density;
			int[][] sizes = { { 320, 80 }, { 320, 160 }, { 160, 80 }, { 320, 80 } };
			String[] names = { "widget-4x1", "widget-4x2", "widget-2x1", "widget-4x1-five-days" };
			for (int i = 0; i < ids.length; i++)
				save(names[i], widgetHost().getViewFor(ids[i]), Math.round(sizes[i][0] * dp), Math.round(sizes[i][1] * dp));

			// Sets the image returned by the Wallpaper shadow before the week screen is created.
			Wallpaper.image = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
			Wallpaper.image.eraseColor(Color.rgb(70, 110, 150));
			screen("week", launch(new Intent(app(), all_weather.class)));
		} finally {
			servers.stop();
		}
	}
}
