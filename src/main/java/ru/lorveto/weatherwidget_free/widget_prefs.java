/*
 * Settings screen for the widget. Each checkbox and spinner writes its value to the "weatherset"
 * SharedPreferences as soon as it changes, and most of them then broadcast ACTION_WIDGET_UPDATE so
 * the widget redraws. The clock-app spinner lists installed non-system apps sorted by title,
 * behind a default entry at index 0, and stores the chosen package name under "clockapp". Changing
 * the notification-on-top checkbox also shows or removes the notification at once through
 * NotificationUtils. An ad banner is placed at the top of the widget_view layout.
 */
package ru.lorveto.weatherwidget_free;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import classes.App;
import classes.ListAdapter;
import classes.textimage;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.lorveto.weatherwidget_free.utils.NotificationUtils;

public class widget_prefs extends Activity {
	public static final String APP_PREFERENCES = "weatherset";
	public static String tag = "weather_prefs";
	public static String ACTION_WIDGET_UPDATE = "ACTION_WIDGET_UPDATE";
	ListAdapter adapter4;
	SharedPreferences mSettings;
	SharedPreferences.Editor editor;
	boolean rus = false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.widget_pref);

		mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		editor = mSettings.edit();

		Spinner s4 = (Spinner) findViewById(R.id.Spinner01);
		// app_names is still empty at this point; it is filled further down, before the adapter is
		// attached to the spinner.
		adapter4 = new ListAdapter(this, R.layout.spinner_layout_custom, app_names);
		adapter4.setDropDownViewResource(R.layout.spinner_layout);

		CheckBox checkBox_24hour = (CheckBox) findViewById(R.id.checkBox1);
		// Each checkbox starts from the stored flag, defaulting to false, except clocks and
		// bold_hour, which default to true.
		if (mSettings.getBoolean("24hour", false)) {
			checkBox_24hour.setChecked(true);
		}

		CheckBox clocks = (CheckBox) findViewById(R.id.checkBox2);
		if (mSettings.getBoolean("clocks", true)) {
			clocks.setChecked(true);
		}
		// Each handler commits and then calls perfom_update, so the widget redraws with the new
		// value already stored.
		clocks.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				editor.putBoolean("clocks", isChecked);
				editor.commit();
				perfom_update();
			}
		});

		CheckBox notif = (CheckBox) findViewById(R.id.checkBox3);
		if (mSettings.getBoolean("notification", false)) {
			notif.setChecked(true);
		}

		checkBox_24hour.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				editor.putBoolean("24hour", isChecked);
				editor.commit();
				perfom_update();
			}
		});

		CheckBox bold_hour = (CheckBox) findViewById(R.id.bold_hour);
		if (mSettings.getBoolean("bold_hour", true)) {
			bold_hour.setChecked(true);
		}
		bold_hour.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				editor.putBoolean("bold_hour", isChecked);
				editor.commit();
				perfom_update();
			}
		});

		CheckBox notif_top = (CheckBox) findViewById(R.id.checkBox_notif_top);
		if (mSettings.getBoolean("notification_ontop", false)) {
			notif_top.setChecked(true);
		}

		// This handler only stores the flag; the notification itself is created or removed only
		// when the on-top checkbox changes.
		notif.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				editor.putBoolean("notification", isChecked);
				editor.commit();
			}
		});
		notif_top.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				editor.putBoolean("notification_ontop", isChecked);
				editor.commit();
				// Both flags must be true for the notification to be posted. Clearing on-top
				// removes it even while notifications stay enabled.
				if (mSettings.getBoolean("notification", false)
						&& mSettings.getBoolean("notification_ontop", false)) {
					NotificationUtils n = new NotificationUtils(
							getApplicationContext());
					n.createnotif();
				} else {
					NotificationUtils n = new NotificationUtils(
							getApplicationContext());
					n.removenotif();
				}
			}
		});

		mApps = loadInstalledApps(true);

		for (int i = 0; i < mApps.size(); i++) {
			textimage app = new textimage(null,null);
			app.text = mApps.get(i).getTitle();
			try{
				// An icon that is not a BitmapDrawable throws a ClassCastException, and the
				// transparent placeholder bitmap is used instead.
				app.im = ((BitmapDrawable)mApps.get(i).getIcon()).getBitmap();
			}
			catch(Exception e){
				app.im = ((BitmapDrawable) getResources().getDrawable(R.drawable.trans)).getBitmap();
			}
			app_names.add(app);
		}
		// String.compareTo is case-sensitive, so a title "Zoo" sorts before "alarm".
		Collections.sort(app_names, new Comparator<textimage>() {
			
	        @Override
	        public int compare(textimage o1, textimage o2) {
	            return o1.text.compareTo(o2.text);
	        }
	    });
		// The default-clock entry is inserted after sorting so that it always stays at index 0.
		app_names.add(
				0,
				new textimage(
						((BitmapDrawable) getResources().getDrawable(R.drawable.trans)).getBitmap(),
						getResources().getText(R.string.defclock).toString()));
		s4.setAdapter(adapter4);
		// Finds the app whose package matches the stored clockapp and selects its row by title.
		// While no app matches, the selection is reset to the default row.
		for (int i = 0; i < mApps.size(); i++) {
			if (mApps.get(i).getPackageName()
					.equals(mSettings.getString("clockapp", ""))) {
				for (int j = 0; j < app_names.size(); j++) {
					if (app_names.get(j).text.equals(mApps.get(i).getTitle()) ) {
						s4.setSelection(j);
						// Pushing i past the end stops the outer loop, so later non-matching apps
						// cannot reset the selection to 0.
						i = mApps.size() + 1;
						break;
					}
				}
			} else {
				s4.setSelection(0);
			}
		}
		s4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View v,
					int position, long id) {
				// The app whose title is the selected text is stored; of two with the same title,
				// the last in mApps order.
				for(int i=0; i<mApps.size(); i++)
				if (mApps.get(i).getTitle()
				.equals(app_names.get(position).text)) {
			editor.putString("clockapp",mApps.get(i).getPackageName());
				}
				// Index 0 is the default entry and always stores "standart", overriding any app
				// with the same title.
				if(position==0) editor.putString("clockapp","standart");
				editor.commit();
				Log.v("clockapp", mSettings.getString("clockapp", ""));
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// units btn
		ArrayList<String> units = new ArrayList<String>();
		units.add(getResources().getText(R.string.widget_prefs_3).toString());
		units.add(getResources().getText(R.string.widget_prefs_4).toString());
		ArrayAdapter<String> adapter_units = new ArrayAdapter<String>(this,R.layout.spinner_layout, units);
		adapter_units.setDropDownViewResource(R.layout.spinner_layout);
		Spinner spinner_units = (Spinner) findViewById(R.id.spinner_units_1);
		spinner_units.setAdapter(adapter_units);
		// The stored value is the row index. NotificationUtils reads 0 as °C and 1 as °F, so the
		// order of the two entries defines the units.
		spinner_units.setSelection(mSettings.getInt("units", 0));
		spinner_units.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View v,
					int position, long id) {
				editor.putInt("units", position);
				editor.commit();
				
				perfom_update();
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// notifications icon
		ArrayList<String> icon_type = new ArrayList<String>();
		icon_type.add(getResources().getText(R.string.widget_prefs_6).toString());
		icon_type.add(getResources().getText(R.string.widget_prefs_7).toString());
		ArrayAdapter<String> adapter_icon_type = new ArrayAdapter<String>(this,R.layout.spinner_layout, icon_type);
		adapter_icon_type.setDropDownViewResource(R.layout.spinner_layout);
		Spinner spinner_notif_icon = (Spinner) findViewById(R.id.spinner_notif_icon);
		spinner_notif_icon.setAdapter(adapter_icon_type);
		// Stored as the row index, in the same way as units.
		spinner_notif_icon.setSelection(mSettings.getInt("notif_icon", 0));
		spinner_notif_icon.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View v,
					int position, long id) {
				editor.putInt("notif_icon", position);
				editor.commit();
				
				perfom_update();
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		AdView adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adView.setAdSize(AdSize.BANNER);
		LinearLayout layout = (LinearLayout) findViewById(R.id.widget_view);
		// Index 0 places the banner above the existing preference views.
		layout.addView(adView, 0);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

	}

	public ArrayList<textimage> app_names = new ArrayList<textimage>();
	private List<App> mApps;

	@Override
	public void onResume() {
		super.onResume();
		
	}

	/**
	 * Sends the update broadcast to the widget receiver at once; if the PendingIntent has been
	 * cancelled, the update is silently dropped.
	 */
	public void perfom_update() {
		Intent active = new Intent(this, widget.class);
		active.setAction(ACTION_WIDGET_UPDATE);
		active.putExtra("com", "update");
		PendingIntent actionPendingIntent = PendingIntent.getBroadcast(this,
				0, active, 0);
		try {
			actionPendingIntent.send();
		} catch (PendingIntent.CanceledException e) {
		}
	}

	private List<App> loadInstalledApps(boolean includeSysApps) {
		List<App> apps = new ArrayList<App>();
		PackageManager packageManager = getPackageManager();
		List<PackageInfo> packs = packageManager.getInstalledPackages(0);
		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			ApplicationInfo a = p.applicationInfo;
			// system apps are always skipped
			if ((a.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
				continue;
			}
			App app = new App();
			app.setTitle(p.applicationInfo.loadLabel(packageManager).toString());
			app.setPackageName(p.packageName);
			app.setVersionName(p.versionName);
			app.setVersionCode(p.versionCode);
			app.setIcon(packageManager.getApplicationIcon(a));
			CharSequence description = p.applicationInfo.loadDescription(packageManager);
			// Apps without a description get an empty string.
			app.setDescription((description != null) ? description.toString(): "");
			apps.add(app);
		}
		return apps;
	}
}
