package ru.lorveto.weatherwidget_free;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Keeps a WeatherReceiver registered for the minute tick, which only a registered receiver gets.
 * Each tick the receiver asks the widget to update. Started by the widget providers and on boot.
 */
public class WeatherService extends Service {
	WeatherReceiver receiver;

	@Override
	public void onCreate() {
		super.onCreate();
		receiver = new WeatherReceiver();
		registerReceiver(receiver, new IntentFilter(Intent.ACTION_TIME_TICK));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
