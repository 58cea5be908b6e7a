package ru.lorveto.weatherwidget_free;

import android.app.Activity;
import android.os.Bundle;

/**
 * About screen: the app icon, its name and the developer, opened from the menus of MainActivity
 * and all_weather.
 */
public class about extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
