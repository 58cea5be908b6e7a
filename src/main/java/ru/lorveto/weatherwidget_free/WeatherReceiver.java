/*
 * Reacts to two system broadcasts: after boot it starts WeatherService, and on each minute tick it
 * sends an ACTION_WIDGET_UPDATE broadcast carrying extra com=update to the widget class, then
 * pushes the new_widget_41 layout to every instance of that widget.
 */
package ru.lorveto.weatherwidget_free;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

public class WeatherReceiver extends BroadcastReceiver{
	public static String ACTION_WIDGET_UPDATE = "ACTION_WIDGET_UPDATE";
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// compareTo returning zero means the action matches exactly; any other action skips both
		// branches and is ignored.
		if(intent.getAction().compareTo(Intent.ACTION_BOOT_COMPLETED)==0)               //если поймали сигнал о загрузке
    	{
			Log.v("WW2", "DemoReceiver.onReceive(ACTION_BOOT_COMPLETED)"); 
			context.startService(new Intent(context, WeatherService.class));
    	}
		else if(intent.getAction().compareTo(Intent.ACTION_TIME_TICK)==0)               //если поймали сигнал о смене минуты
    	{
			Intent intentu = new Intent(context, widget.class);
			intentu.setAction(ACTION_WIDGET_UPDATE);
			intentu.putExtra("com", "update");
			// Request code 0 and flags 0 are the same on every tick; a cancelled intent is only
			// printed.
			PendingIntent pendingu = PendingIntent.getBroadcast(context, 0, intentu, 0); 
			try { 
				pendingu.send();
			} catch (PendingIntent.CanceledException e){
				e.printStackTrace();
			}
			
			// No view changes are set in code, so the widget gets the layout as inflated.
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.new_widget_41);
			ComponentName thisWidget = new ComponentName(context, widget.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			manager.updateAppWidget(thisWidget, updateViews);
    	}
		}
}
