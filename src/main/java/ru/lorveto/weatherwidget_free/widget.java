/*
 * Renders the app's weather home-screen widgets: weather and clock values kept in the "weatherset"
 * preferences become bitmaps set through RemoteViews on this provider and on widget_2, widget_3
 * and widget_4. Buttons and refresh requests arrive as broadcasts back to this class; onReceive's
 * update branch compares the stored "updated" time with the chosen interval and either sends
 * REPAINT_WIDGET or starts Weatherload_OWAPI for the stored city. The repaint loads today's values
 * through gettoday and redraws each layout whose widgetN flag is true. The static cont, set at the
 * top of onReceive, must be in place before the drawing methods, gettoday or getbmp run.
 */
package ru.lorveto.weatherwidget_free;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.format.Time;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class widget extends AppWidgetProvider {
	
	/**
	 * Action strings for the broadcasts this provider sends to itself: setupd puts the three
	 * WIDGET_BUTTON_* values on the click PendingIntents, REPAINT_WIDGET asks for a redraw and
	 * ACTION_WIDGET_UPDATE for the freshness check in onReceive.
	 */
	public static String ACTION_WIDGET_UPDATE = "ACTION_WIDGET_UPDATE";
	public static String WIDGET_BUTTON_UPDATE = "WIDGET_BUTTON_UPDATE";
	public static String WIDGET_BUTTON_ALLWEEK = "WIDGET_BUTTON_ALLWEEK";
	public static String WIDGET_BUTTON_OPENCLOCK = "WIDGET_BUTTON_OPENCLOCK";
	public static String REPAINT_WIDGET = "REPAINT_WIDGET";
	/**
	 * Name of the SharedPreferences file that every settings and weather read and write in this
	 * class goes through.
	 */
	public static final String APP_PREFERENCES = "weatherset";
	/**
	 * Context saved by onReceive. It is static, so getbmp can use it and all instances share it.
	 * It is null until the first broadcast arrives; gettoday, setupd, update_widget, the
	 * widgetupd* methods and the icon path of convertToImg_ow read it.
	 */
	public static Context cont;
	/**
	 * Set from the stored "id" in the update branch of onReceive.
	 */
	public String curr_id;
	/**
	 * A pair of from/to text values.
	 */
	public class fromto {
		String from = "";
		String to = "";
	}

	/**
	 * Display values for the current day; gettoday fills image, weath, fact and city, and the
	 * widgetupd* methods read them through the today field.
	 */
	public class weather {
		String fact = "";
		String weath = "";
		String image = "";
		String pressure = "";
		String humidity = "";
		String wind_speed = "";
		String wind_dir = "";
		String city = "";
		fromto morning = new fromto();
		fromto day = new fromto();
		fromto evening = new fromto();
		fromto night = new fromto();
		ArrayList<Integer> fromto = new ArrayList<Integer>();

	}
	/**
	 * Replaced by gettoday at the start of each REPAINT_WIDGET handling, before any widgetupd*
	 * method reads it.
	 */
	weather today = new weather();

	/**
	 * Kept between calls; each use takes a fresh edit() and commits it at once.
	 */
	SharedPreferences.Editor editor;
	/**
	 * Set true in the update branch when the locale's display name contains one of the two
	 * fragments tested there; nothing here sets it back to false.
	 */
	boolean rus = false;
	/**
	 * No work on enable; the widget1 flag is set in onUpdate instead.
	 */
	@Override
	public void onEnabled(Context context) {
	}

	/**
	 * Stores widget1=true, the flag the REPAINT_WIDGET branch checks before drawing the 4x1
	 * layout, then asks for a redraw by sending REPAINT_WIDGET to this class. It also starts
	 * WeatherService when it is not listed as running, and opens MainActivity while no city is
	 * stored, so that one can be chosen before any data loads.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		SharedPreferences mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		editor = mSettings.edit();
		editor.putBoolean("widget1",true);
		// commit writes synchronously, so the log line right after it reads the new value.
		editor.commit();
		Log.v("ww","widget1"+ String.valueOf( mSettings.getBoolean("widget1", false)));
		try{
			Intent active = new Intent(context, widget.class);
			active.setAction(REPAINT_WIDGET);
			active.putExtra("com", "update");
			active.putExtra("ids",appWidgetIds);
			PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, 0);
			try {
				// send() delivers the broadcast straight away; a CanceledException is swallowed,
				// and in that case no redraw happens.
				actionPendingIntent.send();
			}
			catch (CanceledException e) {}
		}
		catch(Exception e){Log.e("Error", e.getMessage());}


		// The service is started only when isMyServiceRunning does not find its class among the
		// running services.
		if(!isMyServiceRunning(WeatherService.class,context)){
			Intent configIntent = new Intent(context, WeatherService.class);
			context.startService(configIntent);
		}

		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a receiver
		// context, not from an activity.
		if("".equals(mSettings.getString("city",""))){
			Intent i = new Intent(context, MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.getApplicationContext().startActivity(i);
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	/**
	 * Dispatches on the broadcast action. Each test is a separate if, so the handlers are tried in
	 * the order written. The settings handle and cont are set before any handler, because the
	 * drawing helpers depend on them. super.onReceive at the end lets AppWidgetProvider route the
	 * standard widget actions to onUpdate and its other callbacks.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		// Must come before the handlers: gettoday, the widgetupd* methods, setupd, update_widget
		// and getbmp all read this static field.
		cont=context;
		String action = intent.getAction();
		// DISABLED comes when the last 4x1 widget is removed; removing one of several sends only
		// DELETED.
		if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
			editor = mSettings.edit();
			editor.putBoolean("widget1",false);
			editor.commit();
			Log.v("ww","widget1"+ String.valueOf( mSettings.getBoolean("widget1", false)));
		}
		// The clock button; start_app opens either the chosen clock app or one found among the
		// installed packages.
		if (WIDGET_BUTTON_OPENCLOCK.equals(action)) {
			start_app(context,mSettings);
		}

		// The icon button opens the all_weather screen. NO_HISTORY keeps that screen off the back
		// stack once the user leaves it, and NEW_TASK is required from a receiver context.
		if (WIDGET_BUTTON_ALLWEEK.equals(action)) {

			Intent i = new Intent(context, all_weather.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			context.startActivity(i);   
		}

		// Manual refresh. Zeroing "updated" makes the freshness test in the update branch fail for
		// every interval, so the ACTION_WIDGET_UPDATE broadcast from update_widget leads to a
		// reload. Even for interval index 6 the bound is 0, and 0 > 0 is false, so the load still
		// starts.
		if (WIDGET_BUTTON_UPDATE.equals(action)) {
			Toast toast = Toast.makeText(context, context.getResources().
					getText(R.string.updating), Toast.LENGTH_LONG);
			toast.show();
			editor = context.getSharedPreferences(APP_PREFERENCES,
					Context.MODE_PRIVATE).edit();
			editor.putLong("updated",0);
			editor.commit();
			update_widget();
		}
		// Same as the manual refresh, but without the toast.
		if(action.equals("BACKGROUND_UPDATE")){
			editor = context.getSharedPreferences(APP_PREFERENCES,
					Context.MODE_PRIVATE).edit();
			editor.putLong("updated",0);
			editor.commit();
			update_widget();
		}


		// Redraw. today is reloaded first; then each layout whose flag is stored as true is drawn.
		// For widget1 and widget2, "clocks" (default true) picks the clock version over the
		// extended one. The flags default to false, so a layout never marked as placed is skipped.
		if(REPAINT_WIDGET.equals(action)){
			mSettings = cont.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
			today = gettoday();
			if(mSettings.getBoolean("widget1", false))
				if(mSettings.getBoolean("clocks", true))
					widgetupd();
				else
					widgetupd_ow();
			if(mSettings.getBoolean("widget2", false))
				if(mSettings.getBoolean("clocks", true))
					widgetupd4_2();
				else
					widgetupd4_2ow();
			if(mSettings.getBoolean("widget3", false))
				widgetupd_ow_l();
			if(mSettings.getBoolean("widget4", false))
				widgetupd_41_five();
			Log.v("ww","widget1 "+ String.valueOf( mSettings.getBoolean("widget1", false)));
			Log.v("ww","widget2 "+ String.valueOf( mSettings.getBoolean("widget2", false)));
			Log.v("ww","widget3 "+ String.valueOf( mSettings.getBoolean("widget3", false)));
			Log.v("ww","widget4 "+ String.valueOf( mSettings.getBoolean("widget4", false)));
		}

		// Refresh request from this class or from MainActivity; only a "com" extra containing
		// "update" goes on to the freshness check.
		if (ACTION_WIDGET_UPDATE.equals(action) || MainActivity.ACTION_WIDGET_RECEIVER.equals(action)) {
			String msg ="null";
			try {
				msg = intent.getStringExtra("com");
			}
			catch (NullPointerException e) {
				Log.e("Error","msg = null");
			}

			if(msg.contains("update"))
			{
				mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
				curr_id = mSettings.getString("id","");
				if(cont.getResources().getConfiguration().locale.getDisplayName().contains("рус")||cont.getResources().getConfiguration().locale.getDisplayName().contains("укр"))
					rus=true;
				// oldest "updated" timestamp that is still considered fresh
				long upd_time = 0;
				// The stored index picks the refresh interval: 0 is half an hour, 1 one hour, 2
				// three hours, 3 six, 4 twelve and 5 twenty-four hours. Index 6, or any other
				// value, leaves the bound at 0.
				if (mSettings.getInt("upd_time", 0) == 0)
					upd_time = System.currentTimeMillis()-1800000;
				if (mSettings.getInt("upd_time", 0) == 1)
					upd_time = System.currentTimeMillis()-3600000;
				if (mSettings.getInt("upd_time", 0) == 2)
					upd_time = System.currentTimeMillis()-10800000;
				if (mSettings.getInt("upd_time", 0) == 3)
					upd_time = System.currentTimeMillis()-21600000;
				if (mSettings.getInt("upd_time", 0) == 4)
					upd_time = System.currentTimeMillis()-43200000;
				if (mSettings.getInt("upd_time", 0) == 5)
					upd_time = System.currentTimeMillis()-86400000;
				if (mSettings.getInt("upd_time", 0) == 6)
					upd_time = 0;
				Log.v("widgetid","bla"+String.valueOf(mSettings.getString("id","")));
				Log.v("widget","updateed: "+String.valueOf(mSettings.getLong("updated", 0))+ " need to update: "+String.valueOf(upd_time));
				Log.v("widget","разница : "+String.valueOf((mSettings.getLong("updated", 0)-upd_time)));
				// Data counts as fresh when it was saved after the bound. Example: with index 1, a
				// save 40 minutes ago gives updated > now-3600000, so only a repaint is sent; a
				// save 70 minutes ago fails the test and a load starts. An empty city also takes
				// the repaint path, since there is nothing to load.
				if((mSettings.getLong("updated", 0)>upd_time)||("".equals(mSettings.getString("city", "")))){
					Intent intent_upd = new Intent(cont, widget.class);
					intent_upd.setAction(REPAINT_WIDGET);
					intent_upd.putExtra("com", "update");
					PendingIntent actionPendingIntent3 = PendingIntent.getBroadcast(cont, 0, intent_upd, 0);
					try {
						actionPendingIntent3.send();
					}
					catch (CanceledException e) {e.printStackTrace();           }}
				else
					try{
						// The loader gets the context through onPreExecute, then execute starts it
						// with the stored city. Any exception here is only logged.
						Weatherload_OWAPI wl = new Weatherload_OWAPI();
						wl.onPreExecute(cont);
						wl .execute(mSettings.getString("city", ""));
					}
					catch(Exception e)
					{Log.e("Error", e.getMessage());
					}	}	}
		super.onReceive(context, intent);
	}



	/**
	 * Full weekday name of today in the default locale. Time supplies today's year, month and day,
	 * a Calendar is set to that date at midnight, and %tA formats it.
	 */
	public static String getFullDayName()
	{
		Calendar c = Calendar.getInstance();
		Time now=new Time();
		now.setToNow(); 
		c.set(now.year, now.month, now.monthDay, 0, 0, 0);



		return String.format("%tA",c); 



	}

	/**
	 * Short weekday name for a stored date in year-month-day form. The year is the text before the
	 * first '-', the month the text between the first and last '-', and the day the text after the
	 * last. The month is lowered by one because Calendar months start at 0. An empty text is
	 * returned unchanged; a text without dashes or with non-digit parts makes substring or
	 * Integer.valueOf throw.
	 */
	public static String getFullDayNameLittle(String date)
	{
		if (!"".equals(date)){
			int year = Integer.valueOf(date.substring(0,date.indexOf("-")));
			int month = Integer.valueOf(date.substring(date.indexOf("-")+1,date.lastIndexOf("-")));
			int day = Integer.valueOf(date.substring(date.lastIndexOf("-")+1,date.length()));
			Calendar c = Calendar.getInstance();
			c.set(year,month-1,day,0,0,0); 
			date =  String.format("%ta",c);
		}
		return date; 
	}




	/**
	 * Sets today's icon into view iw. Outside the stored day0 sunrise–sunset window, given in
	 * minutes since midnight with both ends inclusive, every 'd' in the image name is replaced by
	 * 'n'. The defaults 240 and 1260 are 04:00 and 21:00, so at 22:30, which is minute 1350, the
	 * swapped name is used.
	 */
	public void set_image_depend_on_time(int iw,RemoteViews remoteViews,SharedPreferences mSettings)
	{
		Time now=new Time();
		now.setToNow();
		int curr_time = now.hour*60+now.minute;
		if ((curr_time >=mSettings.getInt("day0sunrise", 240))&&(curr_time <=mSettings.getInt("day0sunset", 1260)))
			setImage(remoteViews,today.image,iw);
		else
			if (today.image.contains("d"))
				setImage(remoteViews,today.image.replace("d", "n"),iw);
			else
				setImage(remoteViews,today.image,iw);
	}


	/**
	 * Draws the 4x1 clock layout: city, temperature with min and max, description, clock, weekday
	 * and date, each as a bitmap. Tapping the temperature refreshes, tapping the icon opens the
	 * week view and tapping the clock opens a clock app. updateAppWidget with the ComponentName
	 * applies these views to every instance of this provider.
	 */
	public void widgetupd() {

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(cont);
		RemoteViews remoteViews = new RemoteViews(cont.getPackageName(),
				R.layout.new_widget_41);
		ComponentName thisWidget = new ComponentName(cont,
				widget.class);

		SharedPreferences mSettings = cont.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

		setImage(remoteViews,today.image,R.id.imageView1);
		String city = today.city;
		remoteViews.setImageViewBitmap(R.id.iw_41_4, convertToImg(mSettings,city,cont,1,37,false));
		String fact = "";
		String min = "";
		String max = "";
		// With units 0 the stored Celsius values are shown. With units 1 they are converted: a min
		// of -3 gives -3*9/5+32 = 26.6, shown as 27. Any other value leaves all three texts empty,
		// so only the degree signs appear.
		if (mSettings.getInt("units", 0)==0)
		{ 
			fact = today.fact+"°C";
			min = String.valueOf(mSettings.getInt("min", 0));
			max = String.valueOf(mSettings.getInt("max", 0));
		}
		if (mSettings.getInt("units", 0)==1)
		{ 
			fact = to_fahrenheit(today.fact)+"°F";
			min = String.valueOf(Math.round(Float.valueOf(mSettings.getInt("min", 0))*9/5+32));
			max = String.valueOf(Math.round(Float.valueOf(mSettings.getInt("max", 0))*9/5+32));

		}
		remoteViews.setImageViewBitmap(R.id.iw_41_5, make_temperature(mSettings,fact,min+"°",max+"°",cont,37));
		remoteViews.setImageViewBitmap(R.id.iw_41_6, convertToImg(mSettings,today.weath,cont,1,37,false));

		Time now=new Time();
		now.setToNow();
		SimpleDateFormat TimeFormath = new SimpleDateFormat("hh");
		SimpleDateFormat TimeFormatm = new SimpleDateFormat("mm");
		Calendar ATime = Calendar.getInstance();
		// The 12-hour clock is drawn first from the "hh" and "mm" formats. "hh" gives 01 to 12,
		// parseInt drops the leading zero, and make_clock pads it back.
		remoteViews.setImageViewBitmap(R.id.iw_41_2, make_clock(cont,2,true,Integer.parseInt(TimeFormath.format(ATime.getTime())),Integer.parseInt(TimeFormatm.format(ATime.getTime()))));
		remoteViews.setImageViewBitmap(R.id.iw_41_3, convertToImg(mSettings,getFullDayName(),cont,1,37,false));
		// With the 24hour setting, a 24-hour clock built from Time replaces the bitmap just set,
		// so the later setImageViewBitmap for iw_41_2 is the one shown.
		if (mSettings.getBoolean("24hour", false))
			remoteViews.setImageViewBitmap(R.id.iw_41_2, make_clock(cont,2,false,now.hour,now.minute));

		Date currDate = new Date();
		// Day, short month name and year in the default locale.
		DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");

		remoteViews.setImageViewBitmap(R.id.iw_41_1, convertToImg(mSettings,dateFormat.format(currDate),cont,1,37,false));




		remoteViews.setOnClickPendingIntent(R.id.iw_41_5, setupd(0));
		remoteViews.setOnClickPendingIntent(R.id.imageView1, setupd(1));
		remoteViews.setOnClickPendingIntent(R.id.iw_41_2, setupd(2));
		setopacity(mSettings,remoteViews,R.id.imageView1_back,41);


		appWidgetManager.updateAppWidget(thisWidget, remoteViews);
	}
	/**
	 * Extended 4x1 layout. Instead of the clock rows it shows pressure, humidity and wind rows,
	 * each drawn by convertToImg_ow with an icon or a label, and it picks the weather icon by time
	 * of day. Only the temperature and the icon are tappable.
	 */
	public void widgetupd_ow() {

		Context context = cont;
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),R.layout.new_widget_41_ow);


		ComponentName thisWidget = new ComponentName(context,widget.class);


		SharedPreferences mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);



		String city = today.city;
		remoteViews.setImageViewBitmap(R.id.ow_41_1, convertToImg(mSettings,city,cont,1,37,false));
		String fact = "";
		String min = "";
		String max = "";
		if (mSettings.getInt("units", 0)==0)
		{ 
			fact = today.fact+"°C";
			min = String.valueOf(mSettings.getInt("min", 0));
			max = String.valueOf(mSettings.getInt("max", 0));
		}
		if (mSettings.getInt("units", 0)==1)
		{ 
			fact = to_fahrenheit(today.fact)+"°F";
			min = String.valueOf(Math.round(Float.valueOf(mSettings.getInt("min", 0))*9/5+32));
			max = String.valueOf(Math.round(Float.valueOf(mSettings.getInt("max", 0))*9/5+32));

		}

		remoteViews.setImageViewBitmap(R.id.ow_41_2, make_temperature(mSettings,fact,min+"°",max+"°",cont,37));
		remoteViews.setImageViewBitmap(R.id.ow_41_3, convertToImg(mSettings,today.weath,cont,1,37,false));


		// The units for pressure and wind speed come from string resources; these values are shown
		// as stored, and units 1 does not convert them.
		String pressure = mSettings.getString("pressure","")+" "+context.getResources().getText(R.string.mm);


		remoteViews.setImageViewBitmap(R.id.ow_41_4, convertToImg_ow(mSettings,"    "+pressure,cont,1,20,false,R.drawable.press,1));

		String humidity = mSettings.getString("humidity","")+" %";
		// Humidity is drawn with big true and center_text 2, so its bitmap is twice the usual
		// height and the text sits a quarter of that height lower.
		remoteViews.setImageViewBitmap(R.id.ow_41_5, convertToImg_ow(mSettings,humidity,cont,1,25,true,R.drawable.humid,2));

		String wind_speed =mSettings.getString("wind_speed","")+" "+context.getResources().getText(R.string.ms)+" "+mSettings.getString("wind_dir","");
		remoteViews.setImageViewBitmap(R.id.ow_41_6, convertToImg_ow(mSettings,wind_speed,cont,1,20,false,R.drawable.windspeed,1));
		set_image_depend_on_time(R.id.owimageView1,remoteViews,mSettings);

		remoteViews.setOnClickPendingIntent(R.id.ow_41_2, setupd(0));
		remoteViews.setOnClickPendingIntent(R.id.owimageView1, setupd(1));

		setopacity(mSettings,remoteViews,R.id.imageView2_back,41);


		appWidgetManager.updateAppWidget(thisWidget, remoteViews);
	}

	/**
	 * Five-day 4x1 layout for the widget_4 provider. set_week_images gives each of days 0 to 4 a
	 * weekday label, an icon and a temperature range, and four separator bitmaps sit between the
	 * slots. No click handlers are set here.
	 */
	public void widgetupd_41_five() {

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(cont);
		RemoteViews remoteViews = new RemoteViews(cont.getPackageName(),
				R.layout.new_widget_41_five);
		ComponentName thisWidget = new ComponentName(cont,
				widget_4.class);


		SharedPreferences mSettings = cont.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

		setopacity(mSettings,remoteViews,R.id.i_41_five_back,41);


		// Each index is tied to the three view ids of its slot; day i reads the preference keys
		// built from that index.
		for (int i = 0; i < 5; i++) {
			if (i == 0) {
				set_week_images(remoteViews, mSettings, i, R.id.ow_41_five_10, R.id.ow_41_five_11, R.id.ow_41_five_12);
			}
			if (i == 1) {
				set_week_images(remoteViews, mSettings, i, R.id.ow_41_five_13, R.id.ow_41_five_14, R.id.ow_41_five_15);
			}
			if (i == 2) {
				set_week_images(remoteViews, mSettings, i, R.id.ow_41_five_16, R.id.ow_41_five_17, R.id.ow_41_five_18);
			}
			if (i == 3) {
				set_week_images(remoteViews, mSettings, i, R.id.ow_41_five_19, R.id.ow_41_five_20, R.id.ow_41_five_21);
			}
			if (i == 4) {
				set_week_images(remoteViews, mSettings, i, R.id.ow_41_five_22, R.id.ow_41_five_23, R.id.ow_41_five_24);
			}

		}


		remoteViews.setImageViewBitmap(R.id.i_41_five_border_1, make_border(mSettings));
		remoteViews.setImageViewBitmap(R.id.i_41_five_border_2, make_border(mSettings));
		remoteViews.setImageViewBitmap(R.id.i_41_five_border_3, make_border(mSettings));
		remoteViews.setImageViewBitmap(R.id.i_41_five_border_4, make_border(mSettings));


		appWidgetManager.updateAppWidget(thisWidget, remoteViews);
	}

	/**
	 * 4x2 clock layout for widget_2. The top rows are the same as in widgetupd, except that the
	 * icon depends on the time of day; below them, forecast slots show days 1 to 5, and day 0 does
	 * not get a slot.
	 */
	public void widgetupd4_2() {

		Context context = cont;
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.new_widget_42);
		ComponentName thisWidget = new ComponentName(context,
				widget_2.class);

		SharedPreferences mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);


		set_image_depend_on_time(R.id.imageView1_w2,remoteViews,mSettings);
		String city = today.city;
		remoteViews.setImageViewBitmap(R.id.iw_42_1, convertToImg(mSettings,city,cont,1,37,false));
		String fact = "";
		String min = "";
		String max = "";
		if (mSettings.getInt("units", 0)==0)
		{ 
			fact = today.fact+"°C";
			min = String.valueOf(mSettings.getInt("min", 0));
			max = String.valueOf(mSettings.getInt("max", 0));
		}
		if (mSettings.getInt("units", 0)==1)
		{ 
			fact = to_fahrenheit(today.fact)+"°F";
			min = String.valueOf(Math.round(Float.valueOf(mSettings.getInt("min", 0))*9/5+32));
			max = String.valueOf(Math.round(Float.valueOf(mSettings.getInt("max", 0))*9/5+32));

		}

		remoteViews.setImageViewBitmap(R.id.iw_42_2, make_temperature(mSettings,fact,min+"°",max+"°",cont,37));
		remoteViews.setImageViewBitmap(R.id.iw_42_3, convertToImg(mSettings,today.weath,cont,1,37,false));

		Time now=new Time();
		now.setToNow();
		SimpleDateFormat TimeFormath = new SimpleDateFormat("hh");
		SimpleDateFormat TimeFormatm = new SimpleDateFormat("mm");
		Calendar ATime = Calendar.getInstance();
		remoteViews.setImageViewBitmap(R.id.iw_42_5, make_clock(cont,2,true,Integer.parseInt(TimeFormath.format(ATime.getTime())),Integer.parseInt(TimeFormatm.format(ATime.getTime()))));
		remoteViews.setImageViewBitmap(R.id.iw_42_6, convertToImg(mSettings,getFullDayName(),cont,1,37,false));

		if (mSettings.getBoolean("24hour", false))
			remoteViews.setImageViewBitmap(R.id.iw_42_5, make_clock(cont,2,false,now.hour,now.minute));

		Date currDate = new Date();
		DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");

		remoteViews.setImageViewBitmap(R.id.iw_42_4, convertToImg(mSettings,dateFormat.format(currDate),cont,1,37,false));


		for (int i = 1; i < 7; i++) {
			if (i == 1) {
				set_week_images(remoteViews, mSettings, i, R.id.iw_42_10, R.id.iw_42_11, R.id.iw_42_12);

			}
			if (i == 2) {
				set_week_images(remoteViews, mSettings, i, R.id.iw_42_13, R.id.iw_42_14, R.id.iw_42_15);

			}
			if (i == 3) {
				set_week_images(remoteViews, mSettings, i, R.id.iw_42_16, R.id.iw_42_17, R.id.iw_42_18);
			}
			if (i == 4) {
				set_week_images(remoteViews, mSettings, i, R.id.iw_42_19, R.id.iw_42_20, R.id.iw_42_21);
			}
			if (i == 5) {
				set_week_images(remoteViews, mSettings, i, R.id.iw_42_22, R.id.iw_42_23, R.id.iw_42_24);
			}
		}


		remoteViews.setOnClickPendingIntent(R.id.iw_42_2, setupd(0));
		remoteViews.setOnClickPendingIntent(R.id.imageView1_w2, setupd(1));
		remoteViews.setOnClickPendingIntent(R.id.iw_42_5, setupd(2));
		remoteViews.setImageViewBitmap(R.id.owImageView03_w2, make_border(mSettings));
		remoteViews.setImageViewBitmap(R.id.owImageView05_w2, make_border(mSettings));
		remoteViews.setImageViewBitmap(R.id.owImageView07_w2, make_border(mSettings));
		remoteViews.setImageViewBitmap(R.id.owImageView09_w2, make_border(mSettings));
		setopacity(mSettings,remoteViews,R.id.imageView3_back_new,42);
		appWidgetManager.updateAppWidget(thisWidget, remoteViews);
		remoteViews.removeAllViews(R.layout.new_widget_42);
	}

	/**
	 * 4x2 extended layout for widget_2. It has the pressure, humidity and wind rows of
	 * widgetupd_ow at larger sizes, plus the same day 1 to 5 slots and separators as widgetupd4_2.
	 */
	public void widgetupd4_2ow() {

		Context context = cont;
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.new_widget_42_ow);
		ComponentName thisWidget = new ComponentName(context,
				widget_2.class);

		SharedPreferences mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);



		String city = today.city;
		remoteViews.setImageViewBitmap(R.id.ow_42_1, convertToImg(mSettings,city,cont,1,28,false));
		String fact = "";
		String min = "";
		String max = "";
		if (mSettings.getInt("units", 0)==0)
		{ 
			fact = today.fact+"°C";
			min = String.valueOf(mSettings.getInt("min", 0));
			max = String.valueOf(mSettings.getInt("max", 0));
		}
		if (mSettings.getInt("units", 0)==1)
		{ 
			fact = to_fahrenheit(today.fact)+"°F";
			min = String.valueOf(Math.round(Float.valueOf(mSettings.getInt("min", 0))*9/5+32));
			max = String.valueOf(Math.round(Float.valueOf(mSettings.getInt("max", 0))*9/5+32));

		}

		remoteViews.setImageViewBitmap(R.id.ow_42_2, make_temperature(mSettings,fact,min+"°",max+"°",cont,37));
		remoteViews.setImageViewBitmap(R.id.ow_42_3, convertToImg(mSettings,today.weath,cont,1,37,false));


		String pressure = mSettings.getString("pressure","")+" "+context.getResources().getText(R.string.mm);


		remoteViews.setImageViewBitmap(R.id.ow_42_4, convertToImg_ow(mSettings,pressure,cont,1,25,false,R.drawable.press,1));

		String humidity = mSettings.getString("humidity","")+" %";
		// The humidity bitmap here is 1.8 times the normal height: at sharpness 1.3 that is
		// round(45*1.3*1.8) = 105 pixels.
		remoteViews.setImageViewBitmap(R.id.ow_42_5, convertToImg_ow(mSettings,humidity,cont,1,35,true,R.drawable.humid,1.8f));

		String wind_speed =mSettings.getString("wind_speed","")+" "+context.getResources().getText(R.string.ms)+" "+mSettings.getString("wind_dir","");
		remoteViews.setImageViewBitmap(R.id.ow_42_6, convertToImg_ow(mSettings,wind_speed,cont,1,30,false,R.drawable.windspeed,1));
		set_image_depend_on_time(R.id.owimageView42_ow,remoteViews,mSettings);
		setopacity(mSettings,remoteViews,R.id.imageView3_back_new2,42);

		remoteViews.setOnClickPendingIntent(R.id.ow_42_2, setupd(0));
		remoteViews.setOnClickPendingIntent(R.id.owimageView42_ow, setupd(1));
		for (int i = 1; i < 7; i++) {
			if (i == 1) {
				set_week_images(remoteViews, mSettings, i, R.id.ow_42_10, R.id.ow_42_11, R.id.ow_42_12);

			}
			if (i == 2) {
				set_week_images(remoteViews, mSettings, i, R.id.ow_42_13, R.id.ow_42_14, R.id.ow_42_15);

			}
			if (i == 3) {
				set_week_images(remoteViews, mSettings, i, R.id.ow_42_16, R.id.ow_42_17, R.id.ow_42_18);
			}
			if (i == 4) {
				set_week_images(remoteViews, mSettings, i, R.id.ow_42_19, R.id.ow_42_20, R.id.ow_42_21);
			}
			if (i == 5) {
				set_week_images(remoteViews, mSettings, i, R.id.ow_42_22, R.id.ow_42_23, R.id.ow_42_24);
			}

		}
		remoteViews.setImageViewBitmap(R.id.owImageView03_w2, make_border(mSettings));
		remoteViews.setImageViewBitmap(R.id.owImageView05_w2, make_border(mSettings));
		remoteViews.setImageViewBitmap(R.id.owImageView07_w2, make_border(mSettings));
		remoteViews.setImageViewBitmap(R.id.owImageView09_w2, make_border(mSettings));


		appWidgetManager.updateAppWidget(thisWidget, remoteViews);
	}




	/**
	 * Small layout for widget_3: city, temperature with min and max, description and the
	 * time-of-day icon, with the same two click targets as the other weather layouts.
	 */
	public void widgetupd_ow_l() {

		Context context = cont;
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.new_widget_21);
		ComponentName thisWidget = new ComponentName(context,
				widget_3.class);


		SharedPreferences mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);


		String city = today.city;
		remoteViews.setImageViewBitmap(R.id.iw_21_1, convertToImg(mSettings,city,cont,1,37,false));
		String fact = "";
		String min = "";
		String max = "";
		if (mSettings.getInt("units", 0)==0)
		{ 
			fact = today.fact+"°C";
			min = String.valueOf(mSettings.getInt("min", 0));
			max = String.valueOf(mSettings.getInt("max", 0));
		}
		if (mSettings.getInt("units", 0)==1)
		{ 
			fact = to_fahrenheit(today.fact)+"°F";
			min = String.valueOf(Math.round(Float.valueOf(mSettings.getInt("min", 0))*9/5+32));
			max = String.valueOf(Math.round(Float.valueOf(mSettings.getInt("max", 0))*9/5+32));

		}
		remoteViews.setImageViewBitmap(R.id.iw_21_2, make_temperature(mSettings,fact,min+"°",max+"°",cont,37));
		remoteViews.setImageViewBitmap(R.id.iw_21_3, convertToImg(mSettings,today.weath,cont,1,37,false));


		set_image_depend_on_time(R.id.lowimageView1,remoteViews,mSettings);
		remoteViews.setOnClickPendingIntent(R.id.iw_21_2, setupd(0));
		remoteViews.setOnClickPendingIntent(R.id.lowimageView1, setupd(1));

		setopacity(mSettings,remoteViews,R.id.imageView4_back,21);

		appWidgetManager.updateAppWidget(thisWidget, remoteViews);
	}

	/**
	 * Fills one forecast slot from keys built from the day index i: day<i> holds the date,
	 * day<i>sunrise and day<i>sunset minutes since midnight (defaults 240 and 1260), day<i>imgd
	 * the icon name, and day<i>dfrom and day<i>dto the range. img1, img2 and img3 receive the
	 * weekday label, the icon and the range.
	 */
	public void set_week_images(RemoteViews remoteViews, SharedPreferences mSettings,int i,int img1,int img2,int img3)
	{
		// A stored date that cannot be parsed makes the parse throw; the catch leaves this label
		// unset, and the icon and range are still drawn.
		try{
			String s1 = getFullDayNameLittle(mSettings.getString("day" + String.valueOf(i), ""));
			remoteViews.setImageViewBitmap(img1, convertToImg(mSettings, s1, cont, 1, 37, false));
		}
		catch(Exception e){}
		Time now=new Time();
		now.setToNow();
		// The current clock time is compared with that day's own sunrise and sunset, and the same
		// 'd' to 'n' swap as in set_image_depend_on_time applies.
		int curr_time = now.hour*60+now.minute;
		if ((curr_time>=mSettings.getInt("day"+String.valueOf(i)+"sunrise",240))&&(curr_time<=mSettings.getInt("day"+String.valueOf(i)+"sunset",1260)))
			setImage(remoteViews,mSettings.getString("day"+String.valueOf(i)+"imgd",""),(img2));
		else
			if (mSettings.getString("day"+String.valueOf(i)+"imgd","").contains("d"))
				setImage(remoteViews,mSettings.getString("day"+String.valueOf(i)+"imgd","").replace("d", "n"),(img2));
			else
				setImage(remoteViews,mSettings.getString("day"+String.valueOf(i)+"imgd",""),(img2));



		String s2="";
		// Celsius range text: stored values 10 and 18 give 10°/18°.
		if (mSettings.getInt("units", 0)==0){
			String min = String.valueOf(mSettings.getInt("min", 0));
			String max = String.valueOf(mSettings.getInt("max", 0));
			s2 = mSettings.getString("day"+String.valueOf(i)+"dfrom", "")+"°/"+mSettings.getString("day"+String.valueOf(i)+"dto", "")+"°";
		}
		// For Fahrenheit a 10/18 day becomes 50°/64°. A day not stored yet shows °/° as in Celsius.
		if (mSettings.getInt("units", 0)==1)
		{ 

			String min = to_fahrenheit(mSettings.getString("day"+String.valueOf(i)+"dfrom", ""));
			String max = to_fahrenheit(mSettings.getString("day"+String.valueOf(i)+"dto", ""));
			s2 = min+"°/"+max+"°";

		}
		remoteViews.setImageViewBitmap(img3, convertToImg(mSettings,s2,cont,1,37,false));



	}

	/**
	 * A Celsius text as rounded Fahrenheit, e.g. "12.5" gives "55" and "-5" gives "23". Text that is
	 * no number, the loading text or "" before the first load, is returned as it is.
	 */
	public static String to_fahrenheit(String celsius) {
		try {
			return String.valueOf(Math.round(Float.valueOf(celsius)*9/5+32));
		}
		catch (NumberFormatException e) {
			return celsius;
		}
	}

	/**
	 * Maps an icon name to a skin file name and sets the decoded bitmap. "ovc_+sn" is first turned
	 * into "ovc_-sn"; then every '-' becomes "minus_", so it ends as "ovc_minus_sn". "ovc_+ra"
	 * becomes "ovc_ra", and other names containing '+' are kept as they are.
	 */
	public static void setImage(RemoteViews remoteViews, String Picture,int ID) {
		if (Picture.equals("ovc_+sn"))
			Picture = "ovc_-sn";
		if (Picture.contains("-")) 
			Picture = Picture.replace("-", "minus_");


		if (Picture.equals("ovc_+ra"))
			Picture = "ovc_ra";
		Bitmap image = getbmp(Picture);
		remoteViews.setImageViewBitmap(ID, image); 


	}
	/**
	 * Reads today's icon name, description, temperature and city from the preferences. Before any
	 * data is stored, the first three default to the loading text. The description is shortened to
	 * fit one line, and the city loses its first word when the engine setting is above 0.
	 */
	public weather gettoday() {

		weather result = new weather();

		SharedPreferences mSettings = cont.getSharedPreferences(
				APP_PREFERENCES, Context.MODE_PRIVATE);

		result.image = mSettings.getString("image", cont.getResources()
				.getText(R.string.loading).toString());
		result.weath = mSettings.getString("weath", cont.getResources()
				.getText(R.string.loading).toString());
		result.fact = mSettings.getString("temp", cont.getResources()
				.getText(R.string.loading).toString());
		// Three fixed Russian phrases are replaced by shorter fixed words. Each test looks at the
		// value left by the tests before it.
		if (result.weath.toLowerCase().indexOf("переменная") != -1) {
			result.weath = "облачно";
		}
		if (result.weath.toLowerCase().indexOf("малооблачно") != -1) {
			result.weath = "малооблач.";
		}
		if (result.weath.toLowerCase().indexOf("дождь") != -1) {
			result.weath = "дождь";
		}
		// A text longer than 13 characters that contains a space is cut to its first word, so a
		// 20-character two-word text keeps only its first word. Whatever remains is then cut at
		// its first comma.
		if (result.weath.toLowerCase().indexOf(" ")!=-1 && result.weath.length()>13) {
			result.weath = result.weath.substring(0,result.weath.toLowerCase().indexOf(" "));
		}
		if (result.weath.toLowerCase().indexOf(",")!=-1) {
			result.weath = result.weath.substring(0,result.weath.toLowerCase().indexOf(","));
		}

		result.city = mSettings.getString("city", "n/a");
		// With engine above 0, everything up to and including the first space is dropped: "A B C"
		// becomes "B C".
		if (result.city.contains(" ")&&mSettings.getInt("engine", 0)>0) {
			result.city = result.city.substring(result.city.indexOf(" ")+1);
		}
		return result;

	}

	/**
	 * Builds the click broadcast for a button: 0 refresh, 1 week view, 2 clock app; any other
	 * value leaves the action unset. All three use request code 0, but PendingIntents are told
	 * apart by their action, so they do not replace each other.
	 */
	public PendingIntent setupd(int action) {
		Intent active = new Intent(cont, widget.class);
		if (action == 0)
			active.setAction(WIDGET_BUTTON_UPDATE);
		if (action == 1)
			active.setAction(WIDGET_BUTTON_ALLWEEK);
		if (action == 2)
			active.setAction(WIDGET_BUTTON_OPENCLOCK);
		active.putExtra("com", "update");
		return PendingIntent.getBroadcast(cont, 0,
				active, 0);
	}
	/**
	 * Sets a rounded background bitmap for the size code: 21 is 250x140, 41 is 500x140 and 42 is
	 * 550x240, all in units scaled by sharpness. It then sets the view alpha to opacity*25, so the
	 * default 10 gives 250 of 255. Any other size code skips the bitmap and only sets the alpha.
	 */
	public void setopacity(SharedPreferences mSettings,RemoteViews remoteViews,int Layout,int size)
	{
		if(size==21)
			remoteViews.setImageViewBitmap(Layout, make_background(mSettings,250,140));
		if(size==41)
			remoteViews.setImageViewBitmap(Layout, make_background(mSettings,500,140));
		if(size==42)
			remoteViews.setImageViewBitmap(Layout, make_background(mSettings,550,240));

		remoteViews.setInt(Layout, "setAlpha", mSettings.getInt("opacity", 10)*25);
	}
	/**
	 * Loads a skin image from <external storage>/Android/data/<package>/<skin>/<name>.png, where
	 * skin defaults to "standart". BitmapFactory.decodeFile returns null when the file is missing
	 * or cannot be decoded. cont must already be set.
	 */
	public static Bitmap getbmp(String name) {

		SharedPreferences mSettings = cont.getSharedPreferences(
				APP_PREFERENCES, Context.MODE_PRIVATE);
		File root = Environment.getExternalStorageDirectory();
		File file =  new File(root.getAbsolutePath()+"/Android/data/"+cont.getPackageName()+"/"+mSettings.getString("skin", "standart")+"/"+name+".png");
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/**
	 * Renders one info row: the value text right-aligned, and at the left either the row's icon
	 * or, with text_icons set, its label. The width comes from a fixed sample text at
	 * 35.2*sharpness, so every row has the same width whatever its content. The height is 45*f, or
	 * 45*f*center_text when big is set; f is zoom_k times sharpness, so at the defaults 1 and 1.3
	 * the height is round(58.5) = 59.
	 */
	private Bitmap convertToImg_ow(SharedPreferences mSettings, String text, Context context, float zoom_k,int y,boolean big, int res,float center_text)
	{
		float k=mSettings.getFloat("sharpness", 1.3f);
		float f = zoom_k*k;
		Paint painting = new Paint();
		painting.setAntiAlias(true);

		try{
			painting.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));}
		catch(Exception e){
			painting.setTypeface(Typeface.DEFAULT);
		}
		// medium_font overrides the light typeface chosen above.
		if (mSettings.getBoolean("medium_font", false))
			painting.setTypeface(Typeface.DEFAULT);
		if (!mSettings.getBoolean("no_shadows", false))
			painting.setShadowLayer(2 * f, 1 * f, 1 * f,
					Color.parseColor("#000000"));
		painting.setColor(mSettings.getInt("text_color", Color.WHITE));
		painting.setTextSize(mSettings.getInt("text_size", 35) * f);
		// Icon and label offsets scale with text_size relative to 35, so the default text_size
		// gives a factor of 1.
		float oject_size =(float)mSettings.getInt("text_size", 35)/35;
		float dim = mSettings.getFloat("sharpness", 1.3f);
		Paint set_size = new Paint();
		set_size.setTextSize((float) (35.2 * dim));

		Bitmap btmText = Bitmap.createBitmap(Math.round(set_size.measureText("понедельникпон")),Math.round(45*f), Config.ARGB_4444);
		if (big)
			btmText = Bitmap.createBitmap(Math.round(set_size.measureText("понедельникпон")),Math.round(45*f*center_text), Config.ARGB_4444);
		int delta_y = 0;
		if(big)
			delta_y=btmText.getHeight()/4;
		Canvas cnvText = new Canvas(btmText);
		// Right alignment: x = width - (text width + 10*f), which leaves a 10*f margin on the
		// right.
		cnvText.drawText(text, btmText.getWidth()-(Math.round(painting.measureText(text)+10*f)), delta_y+mSettings.getInt("text_size", 35) * f,
				painting);
		Log.v("width",String.valueOf(btmText.getWidth()));
		int res_text = 0;
		// res picks the label drawn when text_icons is set; only the three row icons have labels
		// mapped to them.
		if (R.drawable.press==res)
			res_text =R.string.pressure;
		if (R.drawable.humid==res)
			res_text =R.string.humidity;
		if (R.drawable.windspeed==res)
			res_text =R.string.wind_speed;

		if(mSettings.getBoolean("text_icons", false)){ //запись текста вместо значка
			cnvText.drawText(cont.getResources().getText(res_text).toString(), 10*oject_size, delta_y+mSettings.getInt("text_size", 35) * f,
					painting);
		}
		else{

			Paint paintaa = new Paint();
			paintaa.setAntiAlias(true);
			paintaa.setFilterBitmap(true);
			paintaa.setDither(true);
			Bitmap bmp = BitmapFactory.decodeResource(cont.getResources(), res);
			// The icon is scaled to 100x100 first, so the recolour loop works on a fixed square;
			// the loop uses getWidth for both axes, which relies on that square shape.
			Bitmap temp = Bitmap.createScaledBitmap(bmp, 100, 100, true);
			// recolour the black icon pixels with the text colour
			for(int i=0; i<temp.getWidth();i++){
				for(int j=0; j<temp.getWidth();j++){

					// Only pixels that are exactly opaque black are recoloured; antialiased edge
					// pixels keep their colour.
					if (temp.getPixel(j, i) ==0xff000000)
						temp.setPixel(j,i, mSettings.getInt("text_color", Color.WHITE));
				}
			}
			// The final icon is 35*f*oject_size on each side, about 46 pixels at the defaults.
			Bitmap img = Bitmap.createScaledBitmap(temp, Math.round(35*f*oject_size), Math.round(35*f*oject_size), true);
			cnvText.drawBitmap(img, 10*oject_size, delta_y+2*oject_size, paintaa);
		}

		return btmText;
	}
	/**
	 * Renders text as a bitmap exactly as wide as the measured text and 45*f tall, with f =
	 * zoom_k*sharpness. With big false, as in every call in this class, the size comes from
	 * text_size and the baseline from text_size*f, so y is not used. big true switches to
	 * clock_size, a y*f baseline and a shadow with no x offset.
	 */
	private Bitmap convertToImg(SharedPreferences mSettings, String text, Context context, float zoom_k,int y,boolean big)
	{
		float k=mSettings.getFloat("sharpness", 1.3f);
		float f = zoom_k*k;
		Paint painting = new Paint();
		painting.setAntiAlias(true);

		try{
			painting.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));}
		catch(Exception e){
			painting.setTypeface(Typeface.DEFAULT);
		}
		if (mSettings.getBoolean("medium_font", false))
			painting.setTypeface(Typeface.DEFAULT);
		if (!mSettings.getBoolean("no_shadows", false))
		{
			painting.setShadowLayer(2, 0, 1 * f, Color.parseColor("#000000"));
			if (!big)
				painting.setShadowLayer(2 * f, 1 * f, 1 * f, Color.parseColor("#000000"));
		}

		painting.setColor(mSettings.getInt("text_color", Color.WHITE));
		if(!big)
			painting.setTextSize(mSettings.getInt("text_size", 35) * f);
		if(big)
			painting.setTextSize(mSettings.getInt("clock_size", 40) * f);
		// At the default text_size 35 and sharpness 1.3 the text size is 45.5 and the height is
		// round(58.5) = 59.
		Bitmap btmText = Bitmap.createBitmap(Math.round(painting.measureText(text)),Math.round(45*f), Config.ARGB_4444);
		Canvas cnvText = new Canvas(btmText);
		if(!big)
			cnvText.drawText(text, 0, mSettings.getInt("text_size", 35) * f,
					painting);
		else
			cnvText.drawText(text, 0, y * f,
					painting);



		return btmText;
	}
	/**
	 * Draws the current temperature large, followed by max above and min below in a smaller font.
	 * size is 2*sharpness, 2.6 by default, so the large text is clock_size*2.6 = 104 and the small
	 * one is 104/2 - 3*2.6 = 44.2.
	 */
	private Bitmap make_temperature(SharedPreferences mSettings, String text,String min,String max, Context context,int y)
	{


		String for_size;
		// A leading space keeps min and max apart from the large text.
		min = " "+min;
		max = " "+max;

		float size = 2*mSettings.getFloat("sharpness", 1.3f);

		// The longer of the two texts by character count, plus two spaces, sets the width reserved
		// for the min/max column.
		if(min.length()>max.length())
			for_size = min;
		else
			for_size = max;
		Paint painting = new Paint();
		Paint painting_little = new Paint();

		painting.setAntiAlias(true);
		painting_little.setAntiAlias(true);


		try{
			painting.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
			painting_little.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		}
		catch(Exception e){
			painting.setTypeface(Typeface.DEFAULT);
			painting_little.setTypeface(Typeface.DEFAULT);
		}
		if (mSettings.getBoolean("medium_font", false)){
			painting.setTypeface(Typeface.DEFAULT);
			painting_little.setTypeface(Typeface.DEFAULT);
		}
		if (!mSettings.getBoolean("no_shadows", false)){
			painting.setShadowLayer(2, 0, 1 * size, Color.parseColor("#000000"));
			painting_little.setShadowLayer(1, 0, 1 * size, Color.parseColor("#000000"));
		}

		painting.setColor(mSettings.getInt("text_color", Color.WHITE));
		painting_little.setColor(mSettings.getInt("text_color", Color.WHITE));
		painting.setTextSize(mSettings.getInt("clock_size", 40) * size);
		painting_little.setTextSize(mSettings.getInt("clock_size", 40) * size/2-3*size);



		// The width is the large text plus that column; the height is 45*size, 117 by default.
		Bitmap btmText = Bitmap.createBitmap(Math.round(painting.measureText(text))+Math.round(painting_little.measureText(for_size+"  ")),Math.round(45*size), Config.ARGB_4444);
		Canvas cnvText = new Canvas(btmText);
		int from_left = 5;

		// The large text starts at 5*size with its baseline at y*size, which is 96.2 for the y of
		// 37 passed here. max sits on baseline 22*size and min on 38*size.
		cnvText.drawText(text, from_left*size, y * size,painting);
		int min_length = Math.round(painting_little.measureText(min));
		int max_length = Math.round(painting_little.measureText(max));
		int to_center = 0;
		int delta = 0;
		// the shorter of min/max is shifted right by delta so both end at the same x
		if(min_length>max_length)
		{
			delta = min_length-max_length;
			to_center=2;
		}
		else
		{
			delta = max_length-min_length;
			to_center=1;
		}

		if(to_center==1)
		{
			cnvText.drawText(min,from_left*size+Math.round(painting.measureText(text))+delta, 38 * size,
					painting_little);
			cnvText.drawText(max,from_left*size+Math.round(painting.measureText(text)), 22 * size,
					painting_little);
		}

		else
		{

			cnvText.drawText(min,from_left*size+Math.round(painting.measureText(text)), 38 * size,
					painting_little);
			cnvText.drawText(max,from_left*size+Math.round(painting.measureText(text))+delta, 22 * size,
					painting_little);
		}
		return btmText;
	}
	/**
	 * A thin vertical separator. At sharpness 1.3 the bitmap is (int)3.64 = 3 by (int)220.22 = 220
	 * pixels. The bar's x range is (int)1.3/2 ± 2, that is -2 to 2, so after clipping it covers
	 * the left two pixel columns; y runs from 22 to 198, leaving equal gaps at top and bottom.
	 * With splitters off the bitmap stays transparent.
	 */
	private Bitmap make_border( SharedPreferences mSettings)
	{
		float size = mSettings.getFloat("sharpness", 1.3f);
		Paint painting = new Paint();
		painting.setAntiAlias(true);


		if (!mSettings.getBoolean("no_shadows", false))
			painting.setShadowLayer(2, 0, 2 , Color.parseColor("#000000"));


		painting.setColor(mSettings.getInt("text_color", Color.WHITE));


		Bitmap btmText = Bitmap.createBitmap((int)(2.8*size),(int)(169.4*size), Config.ARGB_4444);
		Canvas cnvText = new Canvas(btmText);
		RectF rect = new RectF();
		rect.set((int)(1*size)/2-2, (int)(17.6*size), (int)(1*size)/2+2, (int)(169.4*size)-(int)(17.6*size));
		if(mSettings.getBoolean("splitters", true))
			cnvText.drawRoundRect(rect, 0, 0, painting);

		return btmText;
	}

	/**
	 * Draws a widget background: a rounded rectangle in back_color, cut 10*size short at the
	 * bottom, optionally overdrawn with a linear gradient. For 500x140 at sharpness 1.3 the bitmap
	 * is 650x182, and the rectangle is 650x169 with corner radius round(5.2) = 5.
	 */
	public static Bitmap make_background( SharedPreferences mSettings, int w1,int h1)
	{
		Bitmap btmText;
		float size = mSettings.getFloat("sharpness", 1.3f);
		Paint painting = new Paint();
		painting.setAntiAlias(true);


		// The shadow falls 3*size downward, into the strip left free at the bottom.
		if (!mSettings.getBoolean("no_shadows", false))
			painting.setShadowLayer(Math.round(3*size), 0, Math.round(3*size), Color.parseColor("#000000"));


		painting.setColor(mSettings.getInt("back_color", Color.GRAY));


		btmText = Bitmap.createBitmap(Math.round(w1*size),Math.round(h1*size), Config.ARGB_4444);
		Canvas cnvText = new Canvas(btmText);
		RectF rect = new RectF();
		int cut =(Math.round(10*size));
		rect.set( 0,0,Math.round(w1*size),Math.round(h1*size)-cut);
		cnvText.drawRoundRect(rect, Math.round(4*size), Math.round(4*size), painting);

		if(mSettings.getBoolean("use_gradient", false))
		{
			Paint painting1 = new Paint();
			painting1.setAntiAlias(true);
			painting1.setColor(mSettings.getInt("back_color", Color.GRAY));
			Canvas cnvText1 = new Canvas(btmText);
			String def_value =String.valueOf(Color.BLACK)+";"+String.valueOf(Color.WHITE);
			// gradient_colors is a ';'-separated list of colour ints, black;white by default. The
			// positions are evenly spaced: with three colours the step is 0.5, giving 0, 0.5 and
			// 1. A non-numeric entry makes parseInt throw.
			float[] arr_pos = new float[mSettings.getString("gradient_colors", def_value).split(";").length];
			int[] arr_colors = new int[mSettings.getString("gradient_colors", def_value).split(";").length];
			float step = (float)1/(float)(mSettings.getString("gradient_colors", def_value).split(";").length-1);
			float start_step = 0;
			arr_pos[0] =0;
			arr_colors[0] =Integer.parseInt(mSettings.getString("gradient_colors", def_value).split(";")[0]);
			for(int i =1;i<mSettings.getString("gradient_colors", def_value).split(";").length;i++)
			{
				arr_colors[i] =  Integer.parseInt(mSettings.getString("gradient_colors", def_value).split(";")[i]);
				start_step+=step;
				arr_pos[i] =start_step; 
				Log.v("fff",String.valueOf(arr_pos[i]));
			}


			float x0 = 0;
			float x1 =0;
			float y0 = 0;
			float y1 =0;

			// gradient_degree sets the direction: 0 is left to right, 1 top-left to bottom-right,
			// 2 top to bottom and 3 bottom-left to top-right. Other values leave all four points
			// at 0.
			switch (mSettings.getInt("gradient_degree", 0)) {
			case 0:
				x0 = 0;
				y0 = 0;
				x1 =Math.round(w1*size);
				y1 =0;
				break;
			case 1:
				x0 = 0;
				y0 = 0;
				x1 =Math.round(w1*size);
				y1 =Math.round(h1*size);
				break;
			case 2:
				x0 = 0;
				y0 = 0;
				x1 =0;
				y1 =Math.round(h1*size);
				break;
			case 3:
				x0 = 0;
				y0 = Math.round(h1*size);
				x1 =Math.round(w1*size);
				y1 =0;
				break;
			}

			Shader mShader1 = new LinearGradient(x0,y0,x1,y1,arr_colors,arr_pos, TileMode.REPEAT);

			painting1.setShader(mShader1);

			// The gradient paint has no shadow layer, so the shadow from the solid fill underneath
			// stays visible.
			cnvText1.drawRoundRect(rect, Math.round(4*size), Math.round(4*size), painting1);

		}

		return btmText;
	}
	/**
	 * Draws the clock text with f = zoom_k*sharpness, which is 2.6 for the zoom of 2 used here.
	 * The hours are bold unless bold_hour is off, and the minutes use the light face. am true
	 * gives the 12-hour form with a zero-padded hour and an AM/PM suffix at half size; am false
	 * gives the 24-hour form with an unpadded hour. The 1x1 bitmap is a placeholder that both
	 * branches replace.
	 */
	private Bitmap make_clock(Context context,float zoom_k,boolean am, int hour, int min)
	{
		Bitmap btmText = Bitmap.createBitmap(1, 1, Config.ARGB_4444);
		SharedPreferences mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		float k=mSettings.getFloat("sharpness", 1.3f);
		float f = zoom_k*k;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setSubpixelText(false);
		if (!mSettings.getBoolean("no_shadows", false))
			paint.setShadowLayer(2, 0, 1 * f,
					Color.parseColor("#000000"));
		paint.setColor(mSettings.getInt("text_color", Color.WHITE));
		paint.setTextSize(mSettings.getInt("clock_size", 40) * f);

		if(am)
		{
			Time now=new Time();
			now.setToNow();

			try{
				paint.setTypeface(android.graphics.Typeface.create("sans-serif-bold", Typeface.BOLD));
			}
			catch(Exception e){
				paint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);

			}

			if (!mSettings.getBoolean("bold_hour",true))
				paint.setTypeface(android.graphics.Typeface.DEFAULT);

			// The width comes from a fixed sample text, so the bitmap keeps the same size as the
			// time changes.
			btmText = Bitmap.createBitmap(Math.round(paint.measureText("00FFFF.")),Math.round(45*f), Config.ARGB_4444);
			Canvas cnvText = new Canvas(btmText);
			String hours = String.valueOf(hour);
			if (hours.length()==1)
				hours= "0"+String.valueOf(hour);
			float sdvig=5*f;
			cnvText.drawText(hours, sdvig, 37 * f, paint);

			int widthhours=Math.round(paint.measureText(hours)+sdvig);

			try{
				paint.setTypeface(android.graphics.Typeface.create("sans-serif-light", Typeface.NORMAL));
			}
			catch(Exception e)
			{paint.setTypeface(android.graphics.Typeface.DEFAULT);}	
			if (mSettings.getBoolean("medium_font", false))
				paint.setTypeface(android.graphics.Typeface.DEFAULT);

			String minute = String.valueOf(min);
			if (now.minute<10)
				minute = ":0"+String.valueOf(min);
			else
				minute = ":"+String.valueOf(min);

			cnvText.drawText(minute, widthhours, 37 * f, paint);
			int widthmins=Math.round(paint.measureText(minute));
			paint.setTextSize(mSettings.getInt("clock_size", 40) * f / 2);
			// AM or PM follows the current hour from now: hours 0 to 11 give AM.
			if (now.hour<12)
				cnvText.drawText("AM", widthmins+widthhours, 37 * f, paint);
			else
				cnvText.drawText("PM", widthmins+widthhours, 37 * f, paint);
		}

		if(!am)
		{
			try{
				paint.setTypeface(android.graphics.Typeface.create("sans-serif-bold", Typeface.BOLD));
			}
			catch(Exception e){
				paint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);

			}
			if (mSettings.getBoolean("medium_font", false))
				paint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
			if (!mSettings.getBoolean("bold_hour",true))
				paint.setTypeface(android.graphics.Typeface.DEFAULT);
			// The width is sized from "0:00" or "00:00" in the bold face.
			if (hour<10)
				btmText = Bitmap.createBitmap(Math.round(paint.measureText("0:00")),Math.round(45*f), Config.ARGB_4444);
			else
				btmText = Bitmap.createBitmap(Math.round(paint.measureText("00:00")),Math.round(45*f), Config.ARGB_4444);
			Canvas cnvText = new Canvas(btmText);
			cnvText.drawText(String.valueOf(hour), 0, 37 * f, paint);
			if (mSettings.getBoolean("medium_font", false))
				paint.setTypeface(android.graphics.Typeface.DEFAULT);
			else
				try{
					paint.setTypeface(android.graphics.Typeface.create("sans-serif-light", Typeface.NORMAL));
				}
			catch(Exception e)
			{paint.setTypeface(android.graphics.Typeface.DEFAULT);}	
			// The minutes start at the hour's width, measured with the minute typeface just set,
			// and are padded to two digits: 9:05 draws "9" and then ":05" right after it.
			if (min<10)
				cnvText.drawText(":0"+String.valueOf(min), Math.round(paint.measureText(String.valueOf(hour))), 37 * f, paint);
			else
				cnvText.drawText(":"+String.valueOf(min), Math.round(paint.measureText(String.valueOf(hour))), 37 * f, paint);
		}

		return btmText;
	}

	public void start_app(Context context,SharedPreferences mSettings)
	{

		// Each row holds a display name, a package name and a class name for a known clock app.
		final String[][] clockImpls = new String[][] {
				{ "HTC Alarm Clock", "com.htc.android.worldclock",
					"com.htc.android.worldclock.WorldClockTabControl" },
					{ "Standar Alarm Clock", "com.android.deskclock",
						"com.android.deskclock.AlarmClock" },
						{ "Froyo Nexus Alarm Clock", "com.google.android.deskclock",
							"com.android.deskclock.DeskClock" },
							{ "Moto Blur Alarm Clock",  "com.motorola.blur.alarmclock",
								"com.motorola.blur.alarmclock.AlarmClock" },
								{ "Samsung Galaxy Clock",   "com.sec.android.app.clockpackage",
									"com.sec.android.app.ClockPackage" },
									{ "LG Clock",   "com.lge.clock",
										"com.lge.Сlock" },
										{ "Lenovo",   "com.lenovo.deskclock",
											"com.lenovo.deskclock" }
		};

		// A chosen clock app is launched by its package; one that is no longer installed gets the
		// launch error. The "standart" setting instead scans installed packages for the names in
		// the table's second column.
		if (!mSettings.getString("clockapp","standart").contains("standart"))
		{
			PackageManager manager = context.getPackageManager();

			Intent i = manager.getLaunchIntentForPackage(mSettings.getString("clockapp",""));
			if (i == null)
				Toast.makeText(context, context.getResources().getText(R.string.launch_error).toString(), Toast.LENGTH_LONG).show();
			else {
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		}
		else
		{
			// Every installed package that matches a table entry has its launch intent started, so
			// with two such apps installed both are started; any exception there is ignored.
			List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);
			if(packs.size() == 0){
				Toast toast = Toast.makeText(context, context.getResources().getText(R.string.launch_error).toString(), Toast.LENGTH_LONG);
				toast.show();			}
			else{
				for(int i =0;i<packs.size();i++) {
					PackageInfo p = packs.get(i);
					ApplicationInfo a = p.applicationInfo;
					for( int j = 0; j < clockImpls.length; j ++ ) {
						String packageName = clockImpls[j][1];
						if (a.packageName.equals(packageName)) {
							try {
								final Intent intent = new Intent();
								PackageManager manager = context.getPackageManager();
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

								Intent i2 = manager.getLaunchIntentForPackage(a.packageName);
								context.startActivity(i2);
							}
							catch (Exception e){}
						}
					}
				}
			}
		}



	}
	/**
	 * Sends ACTION_WIDGET_UPDATE with com=update to this class, which runs the freshness check in
	 * onReceive; a cancelled PendingIntent is ignored.
	 */
	public void update_widget()
	{
		Intent active = new Intent(cont, widget.class);
		active.setAction(ACTION_WIDGET_UPDATE);
		active.putExtra("com", "update");
		PendingIntent actionPendingIntent = PendingIntent.getBroadcast(cont, 0,
				active, 0);
		try {
			actionPendingIntent.send();
		}
		catch (CanceledException e) {}
	}
	/**
	 * Scans the running services reported by ActivityManager for one whose class name equals that
	 * of serviceClass, and stops at the first match.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass,Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				Log.v("ww","service is running");
				return true;
			}
		}
		Log.v("ww","service is not running");
		return false;
	}



}
