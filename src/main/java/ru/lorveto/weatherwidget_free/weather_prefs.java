/*
 * Settings screen for the weather widget. It keeps the city, the refresh interval and a
 * display-density factor in the shared "weatherset" preferences, and it tells the widget to
 * refresh. When the last drawable's PNG is missing, onCreate copies the drawables to external
 * storage one Handler message at a time, using filecreate. The locate button runs ip_adr in the
 * background: getIpAddress fetches the public IP, getUrlData fetches its city record, and the city
 * name is written into the text field. Saving commits the city first and then calls update_widget,
 * so the broadcast goes out after the new values are stored.
 */
package ru.lorveto.weatherwidget_free;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class weather_prefs extends Activity {
	/**
	 * widget_2, widget_3 and widget_4 open the same preference file under this same name, so their
	 * widget flags and this screen's settings live together.
	 */
	public static final String APP_PREFERENCES = "weatherset";
public static String ACTION_WIDGET_UPDATE="ACTION_WIDGET_UPDATE";
  public static String tag="weather_prefs";
  ProgressDialog pd;
  Handler h;
  SharedPreferences mSettings;
  SharedPreferences.Editor editor;
  String curr_id="";
/**
 * ip_adr's background thread writes this field, and its onPostExecute reads it. It stays null
 * until a lookup finds a city element.
 */
String curr_ip=null;
 /**
  * Chooses which lookup service ip_adr queries. It is set once in onCreate and never cleared.
  */
 boolean rus=false;
ArrayAdapter<String> adapter;
ArrayAdapter<String> adapter_engine;
public ArrayList<String> cities_str=new ArrayList<String>();
  
public void onCreate(Bundle icicle) {
  super.onCreate(icicle);
  setContentView(R.layout.weather_pref);
  final EditText text1=(EditText)findViewById(R.id.editText1);
  adapter = new ArrayAdapter<String>(this,
	        R.layout.spinner_layout, cities_str );
adapter.setDropDownViewResource(R.layout.spinner_layout);

mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
editor = mSettings.edit();



// This is a substring test on the locale's display name, which is rendered in the default locale's
// language. rus turns true when either fragment appears.
if(getResources().getConfiguration().locale.getDisplayName().contains("рус")||getResources().getConfiguration().locale.getDisplayName().contains("укр") ){
	rus=true;
}

Log.v("ww22","\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd "+rus);

File root = android.os.Environment.getExternalStorageDirectory();  
// filecreate builds the same path and writes the files in the order of drawables, so this
// unpacking runs on every launch until the last file is there, also after an unpacking cut short.
File dir = new File (root.getAbsolutePath() + "/Android/data/"+this.getPackageName()+"/standart");
// Reflection over R.drawable gives one static int field per drawable, holding its resource id and
// named after it.
final Field[] drawables=R.drawable.class.getFields();
		if(!new File(dir, drawables[drawables.length-1].getName()+".png").exists()) {
		// Copy every drawable to external storage, one per message, with progress shown
		pd = new ProgressDialog(this);
		pd.setMessage(getText(R.string.unpacking));
pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
pd.setMax(drawables.length);
pd.setProgress(0);
// The dialog stays indeterminate until the first message arrives; that message turns counting on.
pd.setIndeterminate(true);
pd.setCancelable(false);
pd.show();
h=new Handler()  {
    public void handleMessage(Message msg)  {
        pd.setIndeterminate(false);
       // getProgress doubles as the index into drawables. At progress 0 the handler copies
       // drawables[0] and moves to 1, and this repeats until progress equals drawables.length,
       // when the dialog is dismissed.
       if(pd.getProgress()<pd.getMax()){
		try {
			// getInt(null) reads the static resource id. A reflection failure is only logged and
			// progress still advances, so one bad field cannot stall the loop.
			filecreate(drawables[pd.getProgress()].getInt(null),drawables[pd.getProgress()].getName());
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		pd.incrementProgressBy(1);
    
     // Each pass re-posts itself after 50 ms, so the UI thread can redraw the progress between
     // files. The first pass starts 500 ms after the dialog is shown.
     h.sendEmptyMessageDelayed(0,50);
    
       }else pd.dismiss();}   
};

h.sendEmptyMessageDelayed(0, 500);  


		
		}

	
// The order of this list defines the stored value. upd_time is saved as the position, 0 for the
// first entry through 6 for the last, so reordering entries changes the meaning of saved values.
final	ArrayList<String> upd_time=new ArrayList<String>();
upd_time.add(getResources().getText(R.string.halfhour).toString());
upd_time.add(getResources().getText(R.string.hour).toString());
upd_time.add(getResources().getText(R.string.threehour).toString());
upd_time.add(getResources().getText(R.string.sixhour).toString());
upd_time.add(getResources().getText(R.string.twenhour).toString());
upd_time.add(getResources().getText(R.string.day).toString());
upd_time.add(getResources().getText(R.string.manually).toString());
final ArrayAdapter<String> adapter_update = new ArrayAdapter<String>(this,
        R.layout.spinner_layout, upd_time);

adapter_update.setDropDownViewResource(R.layout.spinner_layout);

final Spinner s3 = (Spinner) findViewById(R.id.spinner3);
s3.setAdapter(adapter_update);
// Restores the saved position, with 0 as the default. Setting the selection may fire
// onItemSelected, which only stores the same value again.
s3.setSelection(mSettings.getInt("upd_time",0));

s3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	

	 public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
	editor.putInt("upd_time", position);
	 editor.commit();
	    
	 }

	
	public void onNothingSelected(AdapterView<?> arg0) {
						
		
	}
});
  		
  		final	ArrayList<String> engines=new ArrayList<String>();
  		engines.add("Yandex");
  		engines.add("Open Weather API");
  		adapter_engine = new ArrayAdapter<String>(this,
  		        R.layout.spinner_layout, engines);

  		adapter_engine.setDropDownViewResource(R.layout.spinner_layout);

	text1.setText(mSettings.getString("city", ""));

Button b1 = (Button) findViewById(R.id.button1_main);
b1.setOnClickListener(new View.OnClickListener() {



    public void onClick(View v) {
    	// Each click builds a new task, because an AsyncTask instance can be executed only once.
    	ip_adr ip_a=new ip_adr();
    	ip_a.execute();
    	

    }
  });
  
Button b2 = (Button) findViewById(R.id.button1_save);
 b2.setOnClickListener(new View.OnClickListener() {
 
     

	public void onClick(View v) {
			
		// The save applies only while the engine preference is 0, its default. For any other value
		// the click writes nothing and sends nothing.
		if(mSettings.getInt("engine", 0)==0){
		editor.putString("city", text1.getText().toString());
		
		editor.putBoolean("first", false);
		// updated is reset to 0, and commit writes synchronously before update_widget runs. The
		// widget is therefore asked to update only after the new city is stored.
		editor.putLong("updated", 0);
		 editor.commit();
		update_widget();
			}
		
		}
  });
 
 
}
public void onResume() {
	  super.onResume();
	  // Получаем настройки
	  mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
	  DisplayMetrics metrics = new DisplayMetrics();    
      getWindowManager().getDefaultDisplay().getMetrics(metrics);
	
// Each later check overwrites the earlier ones, so the highest threshold passed wins. At 320 dpi
// the value goes 0.5, then 0.9, then 1.3; 400 is not exceeded, so 1.3 stays. At 100 dpi or below
// nothing is written and any earlier value remains.
if (metrics.densityDpi>100)editor.putFloat("sharpness", 0.5f);
if (metrics.densityDpi>200)editor.putFloat("sharpness", 0.9f);
if(metrics.densityDpi>300) editor.putFloat("sharpness", 1.3f);
if(metrics.densityDpi>400) editor.putFloat("sharpness", 1.7f);
editor.commit();
	// Shows the choose-city toast when the id, read with an empty default, compares equal to the
	// empty literal.
	if(mSettings.getString("id", "")=="") Toast.makeText(this, getResources().getText(R.string.choosecity).toString(), Toast.LENGTH_LONG).show();
	 
	  
	
	  
	
	   }

public void make_toast(String text){
	
	Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
}

/**
 * Sends an explicit broadcast to the widget class with action ACTION_WIDGET_UPDATE and extra
 * com=update, the same one the widget_2 to widget_4 providers send. With request code 0 and flags
 * 0, a matching existing PendingIntent is reused. If it was cancelled, the exception is dropped.
 */
public void update_widget(){
	Intent update_w=new Intent(this, widget.class); 
update_w.setAction(ACTION_WIDGET_UPDATE);	
update_w.putExtra("com", "update");
PendingIntent pintent =PendingIntent.getBroadcast(this, 0, update_w, 0);
  
try {
	pintent.send();
} catch (PendingIntent.CanceledException ce) {
}  
}

class ip_adr extends AsyncTask<Void, Void, Void> {
	String ip=null;
	/**
	 * Looked up when the task is constructed, which happens in the button's click handler on the
	 * UI thread.
	 */
	EditText text1 =(EditText)findViewById(R.id.editText1);

protected void onPreExecute() {
	super.onPreExecute();
}
protected Void doInBackground(Void... params) {
XmlPullParserFactory factory_W = null;
try {
	factory_W = XmlPullParserFactory.newInstance();
	factory_W.setNamespaceAware(true);
	 XmlPullParser xpp_W = factory_W.newPullParser();
	 // rus chooses one of two XML lookup services. Both are parsed as windows-1251, and both
	 // receive the public IP returned by getIpAddress.
	 if(rus){
		 xpp_W.setInput(getUrlData("http://ipgeobase.ru:7020/geo?ip="+getIpAddress()),"windows-1251");
	 }
	 
	 if(!rus)xpp_W.setInput(getUrlData("http://api.ipinfodb.com/v3/ip-city/?key=YOUR_IPINFODB_API_KEY&ip="+getIpAddress()+"&format=xml"),"windows-1251");
	// Walks every parser event. The text of each city or cityName start tag overwrites curr_ip, so
	// the last one in the document wins. nextText leaves the parser on the end tag, and next()
	// then moves past it.
	while (xpp_W.getEventType()!=XmlPullParser.END_DOCUMENT) {
		 if (xpp_W.getEventType()==XmlPullParser.START_TAG){
			if (xpp_W.getName().equals("city")){
			curr_ip=xpp_W.nextText();
			Log.v("curr_ip",curr_ip);
			}
			 if (xpp_W.getName().equals("cityName")){
					curr_ip=xpp_W.nextText();
					Log.v("curr_ip",curr_ip);
					}
		 }
		 xpp_W.next();
}
}catch (Throwable e3) {}
	

return null;
}

protected void onPostExecute(Void result) {
	super.onPostExecute(result);

	// The field is overwritten only when a city was found; otherwise the user's text stays.
	if(curr_ip != null&&curr_ip!="") text1.setText(curr_ip);
}	
}

/**
 * Returns the "ip" member of a JSON reply from a public-IP service. A missing member throws
 * JSONException, and network errors propagate to ip_adr, which swallows them. This does network
 * I/O, so it must run off the UI thread.
 */
public String getIpAddress() throws ParseException, IOException, JSONException {
	HttpClient httpclient= null;
	String result = null;
	HttpGet httpget=null;
	httpclient = new DefaultHttpClient();   
	 httpget = new HttpGet("https://api.ipify.org/?format=json");  
	HttpResponse response = httpclient.execute(httpget); 
	HttpEntity entity = response.getEntity();
	
	result= EntityUtils.toString(entity);
	// The whole body is already in result, so the parse below no longer needs the connection.
	httpclient.getConnectionManager().shutdown();
	JSONObject object = new JSONObject(result);
return  (object.getString("ip"));
	
	
	
	
}


 /**
  * Returns the whole response, read before the client is shut down.
  */
 public InputStream getUrlData(String url) throws URISyntaxException, ClientProtocolException, IOException {
		  DefaultHttpClient client = new DefaultHttpClient();
		  HttpGet method =  new HttpGet(new URI(url));
		  try {
			  HttpResponse res = client.execute(method);
			  return new ByteArrayInputStream(EntityUtils.toByteArray(res.getEntity()));
		  } finally {
			  client.getConnectionManager().shutdown();
		  }
		}

 /**
  * Writes the drawable res to dir/name.png and calls mkdirs each time, which does nothing once the
  * directory exists. File errors are logged and swallowed, so the Handler loop in onCreate moves
  * on to the next drawable.
  */
 public void filecreate(int res, String name){
	 File root = android.os.Environment.getExternalStorageDirectory();
	 File dir = new File (root.getAbsolutePath() + "/Android/data/"+this.getPackageName()+"/standart");
         dir.mkdirs();
         
         
       File file = new File(dir,name+".png");
      try {
     	 FileOutputStream fOut = new FileOutputStream(file);
      	Drawable myDrawable =  getResources().getDrawable(res);
         Bitmap bitmap = ((BitmapDrawable)myDrawable).getBitmap();
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         // PNG is lossless, so the quality argument of 100 has no effect. The image is compressed
         // to memory first and then written in one call.
         bitmap.compress(Bitmap.CompressFormat.PNG, 100,bos);
         fOut.write(bos.toByteArray());
         fOut.close();
         Log.v("file", file.getAbsolutePath());
       if(file.exists())Log.v("file","\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
           } catch (FileNotFoundException e) {
         e.printStackTrace();
         Log.i("err","******* File not found. Did you"+  
         " add a WRITE_EXTERNAL_STORAGE permission to the   manifest?");
         }
      catch(IOException g){
      	g.printStackTrace();
      }
  }
}
