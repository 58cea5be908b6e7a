/*
 * Provider for a third widget size that tracks under widget4, in the shared weatherset
 * preferences, whether one of its instances exists. onUpdate sets the flag, broadcasts
 * ACTION_WIDGET_UPDATE to the widget class, starts WeatherService if isMyServiceRunning reports it
 * absent, and opens MainActivity when no city has been saved. The DISABLED broadcast for its last
 * instance clears the flag.
 */
package ru.lorveto.weatherwidget_free;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class widget_4 extends AppWidgetProvider {
    public static final String APP_PREFERENCES = "weatherset";
    public static String ACTION_WIDGET_UPDATE = "ACTION_WIDGET_UPDATE";
    SharedPreferences.Editor editor;

	@Override
	public void onEnabled(Context context) {
		
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		SharedPreferences mSettings = context.getSharedPreferences(
	              APP_PREFERENCES, Context.MODE_PRIVATE);
		editor = mSettings.edit();
		  // Set on every update rather than once in onEnabled, so an earlier clear is undone by
		  // the next update.
		  editor.putBoolean("widget4",true);
		  editor.commit();
		Log.v("ww", "widget4"+ mSettings.getBoolean("widget4", false));
		Intent update_w=new Intent(context, widget.class); 
		 update_w.setAction(ACTION_WIDGET_UPDATE);	
		 update_w.putExtra("com", "update");
		 // Request code 0 with flags 0 yields the same PendingIntent the sibling providers and
		 // update_widget use. A cancelled one only produces a stack trace.
		 PendingIntent pintent =PendingIntent.getBroadcast(context, 0, update_w, 0);
			try {
				pintent.send();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}  
		 // WeatherService is started only if the scan does not find it among the running services.
		 if(!isMyServiceRunning(WeatherService.class, context)){
		 Intent configIntent = new Intent(context, WeatherService.class);
	           // Start the service
		 context.startService(configIntent);
		 }
		 // Opens MainActivity when the city reads as empty, including when the key is absent.
		 // FLAG_ACTIVITY_NEW_TASK is required outside an activity context.
		 if ("".equals(mSettings.getString("city",""))) {
			 Intent intent = new Intent(context, MainActivity.class);
			 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			 context.getApplicationContext().startActivity(intent);
		 }
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences mSettings = context.getSharedPreferences(
	              APP_PREFERENCES, Context.MODE_PRIVATE);
		editor = mSettings.edit();
		String action = intent.getAction();
	     // DISABLED comes when the last widget of this size is removed. The flag write happens
	     // before super.onReceive handles it.
	     if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
	    	 editor = mSettings.edit();
				  editor.putBoolean("widget4",false);
				  editor.commit();
			 Log.v("ww", "widget4"+ mSettings.getBoolean("widget4", false));
	    	 
	     }
		super.onReceive(context, intent);
	}
	/**
	 * Linear scan matching the fully qualified class name. It returns true at the first hit and
	 * false otherwise.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	        	Log.v("ww", "service is running");
	            return true;
	        }
	    }
	    Log.v("ww", "service is not running");
	    return false;
}
}
