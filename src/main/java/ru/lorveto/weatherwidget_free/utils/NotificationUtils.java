/*
 * Builds and posts the app's single notification, with id 1, from weather values cached in the
 * "weatherset" SharedPreferences: city, temperature, condition, min/max and humidity. The
 * status-bar icon is chosen from bundled drawables by substring match on the cached image name.
 * The large image is decoded from a PNG in the app's external-storage folder for the current skin.
 * The constructor stores its Context in a static field that the static setImage and getbmp also
 * read, so an instance must be built before those methods are called. Tapping the notification
 * broadcasts WIDGET_BUTTON_ALLWEEK to the widget receiver.
 */
package ru.lorveto.weatherwidget_free.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.File;
import java.util.HashMap;

import ru.lorveto.weatherwidget_free.R;
import ru.lorveto.weatherwidget_free.widget;

public class NotificationUtils {
	public static final String APP_PREFERENCES = "weatherset";

	private HashMap<Integer, Notification> notifications;

	private static Context context;
	public NotificationUtils(Context context) {
		NotificationUtils.context = context;

		this.notifications = new HashMap<Integer, Notification>();
	}

	public void createnotif() {
		SharedPreferences mSettings = context.getSharedPreferences(
				APP_PREFERENCES, Context.MODE_PRIVATE);

		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		int NOTIFICATION_ID = 1;
		long when = System.currentTimeMillis();
		Log.v("ww22",mSettings.getString("image", "") );
		// The cached name is converted as in setImage, so "bkn_-ra_d" finds bkn_minus_ra_d.
		int icon = geticon(mSettings.getString("image", "").replace("-", "minus_"));
		String fact="";
		String min="";
		String max = "";
		// Units 0 shows the stored Celsius values unchanged.
		if(mSettings.getInt("units", 0)==0){
			fact=mSettings.getString("temp", "") + " °C";
			min=String.valueOf(mSettings.getInt("min", 0));
			max=String.valueOf(mSettings.getInt("max", 0));
		}
		if(mSettings.getInt("units", 0)==1){
			// F = C*9/5+32, rounded. For example 20 gives 68 and -5 gives 23. An empty "temp" stays
			// empty. Units other than 0 or 1 leave fact, min and max empty.
			fact=widget.to_fahrenheit(mSettings.getString("temp", "")) + " °F";
			// Float arithmetic before rounding: a min of -3 gives -27/5 + 32 = 26.6, which rounds
			// to 27.
			min=String.valueOf(Math.round(Float.valueOf(mSettings.getInt("min", 0))*9/5+32));
			max=String.valueOf(Math.round(Float.valueOf(mSettings.getInt("max", 0))*9/5+32));

		}
		// The ticker text joins city, temperature and condition text, each taken from preferences
		// and empty when absent.
		Notification notification = new Notification(icon, mSettings.getString("city", "") + " " + fact+ " " + mSettings.getString("weath", ""), when);
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notif_layout);

		// The raw cached name is passed here because setImage does its own "-" to "minus_"
		// conversion.
		setImage(contentView, mSettings.getString("image", ""),
				R.id.notification_image);


			contentView.setTextViewText(R.id.notification_title, mSettings.getString(
					"city", "") + " " + fact);
			contentView.setTextViewText(R.id.notification_title2,
					mSettings.getString("weath", "") + " " + min + "°/" + max + "°" + "  " + mSettings.getString("humidity", "") + " %");
		
		notification.contentView = contentView;
		// With notification_ontop set, the notification cannot be swiped away; otherwise it clears
		// when tapped.
		if(mSettings.getBoolean("notification_ontop",false))
			notification.flags |= Notification.FLAG_NO_CLEAR;
		else
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.contentIntent = week(context);
		try{
		// Any earlier notification with the same id is removed first, and any exception from
		// cancel is ignored so that notify still runs.
		manager.cancel(NOTIFICATION_ID);} catch (Exception e){};
		manager.notify(NOTIFICATION_ID, notification);
	}

	public void removenotif() {
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// The same id as createnotif, so this removes the notification that method posts.
		int NOTIFICATION_ID = 1;

		manager.cancel(NOTIFICATION_ID);
	}

	public PendingIntent week(Context cont) {
		Intent active = new Intent(cont, widget.class);
		active.setAction("WIDGET_BUTTON_ALLWEEK");
		active.putExtra("com", "update");
		// Request code 0 with no flags: a matching PendingIntent that already exists is reused
		// rather than rebuilt.
		return PendingIntent.getBroadcast(cont,
				0, active, 0);
	}

	public static void setImage(RemoteViews remoteViews, String Picture, int ID) {
		// Maps cached names to file names, for example "ovc_-ra" becomes "ovc_minus_ra".
		if (Picture.contains("-"))
			Picture = Picture.replace("-", "minus_");
		remoteViews.setImageViewBitmap(ID, getbmp(Picture));
	}

	public static Bitmap getbmp(String name) {
		SharedPreferences mSettings = context.getSharedPreferences(
				APP_PREFERENCES, Context.MODE_PRIVATE);
		File root = android.os.Environment.getExternalStorageDirectory();
		// Path is <external storage>/Android/data/<package>/<skin>/<name>.png, with skin
		// defaulting to "standart". decodeFile returns null when the file is missing or cannot be
		// decoded.
		File file = new File(root.getAbsolutePath() + "/Android/data/"
				+ context.getPackageName() + "/"
				+ mSettings.getString("skin", "standart") + "/" + name + ".png");
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}
	public static int geticon(String name){
			// The first matching branch wins, so specific names come before shorter ones such as
			// "ovc": "ovc_minus_sn" reaches its own branch instead of plain ovc. A name matching
			// no pattern, including an empty one, keeps ic_launcher.
			int icon = R.drawable.ic_launcher;
if (name.contains("bkn_d"))
	icon = R.drawable.bkn_d;
else if (name.contains("bkn_minus_ra_d"))
	icon = R.drawable.bkn_minus_ra_d;
else if (name.contains("bkn_minus_ra_n"))
	icon = R.drawable.bkn_minus_ra_n;
else if (name.contains("bkn_minus_sn_d"))
	icon = R.drawable.bkn_minus_sn_d;
else if (name.contains("bkn_minus_sn_n"))
	icon = R.drawable.bkn_minus_sn_n;
else if (name.contains("bkn_n"))
	icon = R.drawable.bkn_n;
else if (name.contains("bkn_ra_d"))
	icon = R.drawable.bkn_ra_d;
else if (name.contains("bkn_ra_n"))
	icon = R.drawable.bkn_ra_n;
else if (name.contains("bkn_sn_d"))
	icon = R.drawable.bkn_sn_d;
else if (name.contains("bkn_sn_n"))
	icon = R.drawable.bkn_sn_n;
else if (name.contains("bl"))
	icon = R.drawable.bl;
else if (name.contains("fg_d"))
	icon = R.drawable.fg_d;
else if (name.contains("fg_n"))
	icon = R.drawable.fg_n;
else if (name.contains("ovc_gr"))
	icon = R.drawable.ovc_gr;
else if (name.contains("ovc_minus_ra"))
	icon = R.drawable.ovc_minus_ra;
else if (name.contains("ovc_minus_sn"))
	icon = R.drawable.ovc_minus_sn;
else if (name.contains("ovc_ra"))
	icon = R.drawable.ovc_ra;
else if (name.contains("ovc_sn"))
	icon = R.drawable.ovc_sn;
else if (name.contains("ovc_ts_ra"))
	icon = R.drawable.ovc_ts_ra;
else if (name.contains("ovc"))
	icon = R.drawable.ovc;
else if (name.contains("skc_d"))
	icon = R.drawable.skc_d;
else if (name.contains("skc_n"))
	icon = R.drawable.skc_n;
else if (name.contains("na"))
	icon = R.drawable.na;
return icon;
	}
}
