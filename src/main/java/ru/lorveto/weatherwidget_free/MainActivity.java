/*
 * Shows a settings screen as a list of four icon-and-label rows, each sending the user through
 * startact to a settings activity or a store page, with an ad banner added to the main layout. On
 * the first launch a stored flag opens the weather settings at once. The options menu opens a
 * weekly forecast or an about screen, or forces an update by clearing the stored update time and
 * broadcasting an update command to the widget class. Menu items are matched by title text, so the
 * strings added and the strings compared must stay the same.
 */
package ru.lorveto.weatherwidget_free;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import classes.ListAdapter;
import classes.textimage;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserFactory;

public class MainActivity extends Activity {
private AdView adView;
	ListAdapter adapter_prefs;
	public static String tag = "MainActivity";
	public static final String APP_PREFERENCES = "weatherset";
	public static String ACTION_WIDGET_RECEIVER = 
	        "ActionReceiverWidget";
	 SharedPreferences mSettings;
	 ProgressDialog dialog;
		XmlPullParserFactory factory;
	final ArrayList<String> countries = new ArrayList<String>();
	ArrayAdapter<String> adapter3;
	ListAdapter adapter4;
	ListAdapter adapter5;
	SharedPreferences.Editor editor;
	String curr_id="";
	String curr_ip=null;
	/**
	 * Row index equals the startact case it opens: 0 weather, 1 widget, 2 appearance, 3 store
	 * page.
	 */
	public ArrayList<textimage> prefs = new ArrayList<textimage>();
	Context cont = null;
	
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
		    setContentView(R.layout.activity_main);
		    cont=this.getApplicationContext();
		    mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
	    	// получаем SharedPreferences
	    	
	    	editor = mSettings.edit();	
	    	adapter_prefs = new ListAdapter(MainActivity.this,R.layout.spinner_layout_custom , prefs);
	    	ListView lw_pref = (ListView)this.findViewById(R.id.listView1);
	    	// Default true makes a missing key count as a first launch; the flag is committed
	    	// before startact so the next launch skips this.
	    	if(mSettings.getBoolean("first", true))
	    	{
	    		editor.putBoolean("first", false);
	    		editor.commit();
	    		// Opens the weather settings on top, while onCreate goes on building this screen
	    		// underneath.
	    		startact(0);
	    	}
	    	// Rows are added after the adapter is built; the adapter reads this same list, so they
	    	// show once the ListView is set.
	    	prefs.add(0, new textimage(((BitmapDrawable)getResources().getDrawable(R.drawable.ic_launcher)).getBitmap(),getResources().getText(R.string.weather_pref).toString()));
	    	prefs.add(1, new textimage(((BitmapDrawable)getResources().getDrawable(R.drawable.system_settings)).getBitmap(),getResources().getText(R.string.widget_pref).toString()));
	    	prefs.add(2, new textimage(((BitmapDrawable)getResources().getDrawable(R.drawable.system_gallery2)).getBitmap(),getResources().getText(R.string.skin_pref).toString()));
	    	prefs.add(3, new textimage(null,getResources().getText(R.string.donate_version).toString()));
	    	
	    	
	    	
	    	lw_pref.setAdapter(adapter_prefs);
	    	
	    	
		
	    	
	    	lw_pref.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
		        	// Clicked position goes straight to startact, so changing row order in prefs
		        	// changes which screen opens.
		        	startact(position);
			      }
			    });
	    
	   
		    // Keeps the soft keyboard hidden when the screen opens.
		    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		    adView = new AdView(this);
		    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		    adView.setAdSize(AdSize.BANNER);
		  RelativeLayout layout = (RelativeLayout)findViewById(R.id.main_view);
		    // Index 0 makes the banner the first child of the layout.
		    layout.addView(adView, 0);
		    
		    AdRequest adRequest = new AdRequest.Builder()     
		    .build();
		    adView.loadAd(adRequest);
	    
}
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	   
	   menu.add(getResources().getText(R.string.weekweather).toString());
	   menu.add(getResources().getText(R.string.updateweather).toString());
	   menu.add(getResources().getText(R.string.about).toString());
	   
	   return super.onCreateOptionsMenu(menu);
	  }
	 
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item){
	  
		 Intent main=null;
	  // Titles are compared with resource text rather than item ids, so a renamed string must
	  // change in both methods.
	  if (item.getTitle().equals(getResources().getText(R.string.weekweather).toString())) {
		  main=new Intent(this.getApplicationContext(),all_weather.class);
		  // NEW_TASK is set because the start goes through the application context, not the
		  // activity.
		  main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			
			getApplicationContext().startActivity(main);
	  }
	  if (item.getTitle().equals(getResources().getText(R.string.about).toString())){
		  main=new Intent(this.getApplicationContext(),about.class);
		  main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			
			getApplicationContext().startActivity(main);
	  }
	  if (item.getTitle().equals(getResources().getText(R.string.updateweather).toString()))
	  {
		 // Storing 0 as the last update time, then committing, before the broadcast so the widget
		 // sees the cleared value.
		 editor.putLong("updated", 0);
		 editor.commit();
		 Toast.makeText(getApplicationContext(), getResources().getText(R.string.tryupdate).toString(), Toast.LENGTH_SHORT).show();
		
		// Explicit intent to the widget class with action ACTION_WIDGET_RECEIVER and extra
		// com=update, wrapped in a broadcast PendingIntent and sent at once.
		Intent active = new Intent(MainActivity.this, widget.class);
        active.setAction(ACTION_WIDGET_RECEIVER);
        active.putExtra("com", "update");
        PendingIntent actionPendingIntent = PendingIntent.getBroadcast(
        		MainActivity.this, 0, active, 0);

        try {
        	actionPendingIntent.send();
		} catch (PendingIntent.CanceledException e) {
			
		}
	  }
	  
	  return super.onOptionsItemSelected(item);
	 }
	 @Override
	    protected void onPause() {
	        // The ad is paused before the activity pauses and resumed after it resumes, matching
	        // the lifecycle order.
	        adView.pause();
	        super.onPause();
	    }
	 @Override
	    protected void onResume() {
	        super.onResume();
	        adView.resume();
	    }
	 @Override
	    protected void onDestroy() {
	        adView.destroy();
	        super.onDestroy();
	    }
	
	/**
	 * Maps a row position to an Intent: for example pos 2 builds an explicit intent to
	 * appereance_prefs, and pos 3 a VIEW intent for a store URI.
	 */
	public void startact(int pos)
	{
		Intent main=null;
	    	if(pos==0)
	     {
	    	 main=new Intent(this,weather_prefs.class);
	     }
	     if(pos==1)
	     {
	    	 main=new Intent(this,widget_prefs.class);
	     }
	     if(pos==2)
	     {
	    	 main=new Intent(this,appereance_prefs.class);
	     }
	     if(pos==3)
	     {
	    	 // ACTION_VIEW lets whichever installed app handles this URI open the store page.
	    	 main = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ru.lorveto.weatherwidget"));
	     }
	     
	     main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			
			startActivity(main);
	}
}
