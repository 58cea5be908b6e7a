package ru.lorveto.weatherwidget_free;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBitmap;
import org.robolectric.shadows.ShadowLegacyCanvas;
import stubs.StubServers;

/** The host's part under Robolectric: the launcher's widget host, the device's waiting, a look at what is drawn. */
public final class Host {

	/** Completes the widget host: views pushed to a provider go to each of its placed widgets. */
	@Implements(AppWidgetManager.class)
	public static class WidgetHost extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/**
	 * The device's wallpaper, which a device always has: the one set here, static. It stands in
	 * for Robolectric's own wallpaper shadow, which fails to load on SDK 35.
	 */
	@Implements(WallpaperManager.class)
	public static class Wallpaper {
		static Bitmap image;

		@Implementation
		protected Drawable getDrawable() {
			return image == null ? null : new BitmapDrawable(app().getResources(), image);
		}

		@Implementation
		protected WallpaperInfo getWallpaperInfo() {
			return null;
		}
	}

	/** Keeps the texts and rounded rectangles drawn into a bitmap in its description (LEGACY graphics). */
	@Implements(Canvas.class)
	public static class DrawnCanvas extends ShadowLegacyCanvas {
		@Implementation
		protected void drawText(String text, float x, float y, Paint paint) {
			super.drawText(text, x, y, paint);
			appendDescription("\ntext:" + text);
		}

		@Implementation
		protected void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
			super.drawRoundRect(rect, rx, ry, paint);
			appendDescription("\nroundRect:" + Integer.toHexString(paint.getColor()) + (paint.getShader() == null ? "" : " gradient"));
		}
	}

	/** Runs the stand-in servers around each test, once Robolectric has set up. */
	public static class Servers extends ExternalResource {
		StubServers servers;

		@Override
		protected void before() throws Exception {
			servers = StubServers.start();
		}

		@Override
		protected void after() {
			servers.stop();
		}
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return app().getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
	}

	/** Runs the main looper until the condition holds, letting background work go on meanwhile. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first start of the weather settings, which unpacks the icons to external storage. */
	static void unpackIcons() {
		Robolectric.buildActivity(weather_prefs.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	static WidgetHost widgetHost() {
		return Shadow.extract(AppWidgetManager.getInstance(app()));
	}

	/** Places a widget as the launcher does and lets the broadcasts that follow run. */
	static int place(Class<? extends AppWidgetProvider> provider, int layout) {
		int id = widgetHost().createWidget(provider, layout);
		idle();
		return id;
	}

	/** Everything drawn into the image views of a view tree, in order. */
	static String drawn(View view) {
		StringBuilder all = new StringBuilder();
		if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
			Bitmap b = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
			ShadowBitmap shadow = Shadow.extract(b);
			all.append(shadow.getDescription()).append(" from ").append(shadow.getCreatedFromPath()).append('\n');
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				all.append(drawn(((ViewGroup) view).getChildAt(i)));
		return all.toString();
	}

	static Intent launcher(String packageName) {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
	}

	/** Installs an app with a launcher activity, as a user would. */
	static void installApp(String packageName) {
		Intent launcher = launcher(packageName);
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		PackageInfo pack = new PackageInfo();
		pack.packageName = packageName;
		pack.applicationInfo = new ApplicationInfo();
		pack.applicationInfo.packageName = packageName;
		pack.applicationInfo.nonLocalizedLabel = packageName;
		pack.applicationInfo.name = packageName;
		shadowOf(app().getPackageManager()).installPackage(pack);
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(launcher, info);
	}

	static void uninstallApp(String packageName) {
		shadowOf(app().getPackageManager()).removePackage(packageName);
		shadowOf(app().getPackageManager()).removeResolveInfosForIntent(launcher(packageName), packageName);
	}

	/** Opens the activity's options menu and picks the item with this title. */
	static void chooseMenu(Activity activity, int title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
				activity.onOptionsItemSelected(menu.getItem(i));
				return;
			}
		throw new AssertionError("no menu item " + activity.getString(title));
	}

	/** Clicks each check box and checks that its key now holds the value given for it. */
	static void clickEach(Activity screen, int[] boxes, String[] keys, boolean[] after) {
		for (int i = 0; i < boxes.length; i++) {
			((CheckBox) screen.findViewById(boxes[i])).performClick();
			assertEquals(keys[i], after[i], prefs().getBoolean(keys[i], !after[i]));
		}
	}

	/** The texts of the text views of a view tree, in order. */
	static String texts(View view) {
		StringBuilder all = new StringBuilder();
		if (view instanceof TextView)
			all.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				all.append(texts(((ViewGroup) view).getChildAt(i)));
		return all.toString();
	}

	/** The intents of the broadcasts sent so far with this action. */
	static List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<>();
		for (Intent i : shadowOf(app()).getBroadcastIntents())
			if (action.equals(i.getAction()))
				found.add(i);
		return found;
	}
}
