/*
 * Downloads an XML weather forecast for the city id given as the task's first parameter, parses it
 * into current conditions and a list of days, and stores the result in private shared preferences
 * for the widget to read. The background step fetches and parses the feed, and records in the
 * "error_on_load" flag whether anything threw. The UI-thread step writes today's values and
 * per-day keys, can post a notification, and always broadcasts a repaint request to the widget
 * class. The caller must call onPreExecute(Context) before execute, because every other method
 * reads cont. The fields today and days carry results from the background step to the UI step.
 */
package ru.lorveto.weatherwidget_free;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.lorveto.weatherwidget_free.utils.NotificationUtils;

/**
 * One instance serves a single run, since AsyncTask allows execute only once per instance, so days
 * and today are never shared between runs.
 */
class Weatherload extends AsyncTask<String, Void, Void>   {
    /**
     * Intent action sent to the widget receiver at the end of every run, whether or not new data
     * was saved.
     */
    public static String REPAINT_WIDGET= "REPAINT_WIDGET";
    Context cont;
    /**
     * Name of the private preferences file used for every read and write in this class.
     */
    public static  final String APP_PREFERENCES = "weatherset";

    /**
     * Temperature range and icon code for one part of a day. The "0" default of from also marks
     * that no plain temperature tag has been taken for this part yet.
     */
    public class fromto{
        String from="0";
        String to="0";
        String img="";
    }

    /**
     * One forecast record, used both for current conditions (today) and for each parsed day.
     * sunrise and sunset hold minutes after midnight. Only the day entries use the four parts.
     */
    public class weather {
        String fact="";
        String weath = "";
        String image = "";

        String pressure="";
        String humidity="";
        String wind_speed="";
        String wind_dir="";
        String name="";
        int sunset=0;
        int sunrise=0;
        fromto morning = new fromto();
        fromto day = new fromto();
        fromto evening = new fromto();
        fromto night = new fromto();
    }
    /**
     * Replaced with a fresh record at the start of parsing and set to null after a successful
     * save.
     */
    weather today = new weather();
    /**
     * Chosen from the locale in onPreExecute. When false, the saved "weath" text is rebuilt from
     * the image code through getname.
     */
    boolean rus=false;
    /**
     * One entry per day tag, in document order. Every per-day tag is written into the last entry.
     */
    ArrayList<weather> days = new ArrayList<weather>();
    /**
     * Stores the load outcome flag for other code to read. It is called from the background
     * thread, and commit writes synchronously, so the flag is on disk before onPostExecute runs.
     */
    public void error_on_load(boolean error){
        SharedPreferences mSettings;
        mSettings = cont.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor_upd = mSettings.edit();
        editor_upd.putBoolean("error_on_load",error);
        editor_upd.commit();
    }
    /**
     * This overload takes a Context, so AsyncTask never calls it on its own. The caller has to
     * invoke it before execute, otherwise cont stays null and the later preference and resource
     * calls fail.
     */
    protected void onPreExecute(Context cont) {
        super.onPreExecute();
        this.cont = cont;
        // rus becomes true when the display name of the configured locale contains either of the
        // two marker strings. It does not change parsing, only how "weath" is saved.
        if (cont.getResources().getConfiguration().locale.getDisplayName().contains("\ufffd\ufffd\ufffd")||cont.getResources().getConfiguration().locale.getDisplayName().contains("\ufffd\ufffd\ufffd")) rus = true;
    }
    /**
     * Returns the whole response body as an in-memory stream, or null when reading the entity
     * fails. If execute throws, res stays null, and res.getEntity() then throws a
     * NullPointerException that these catches do not handle. That exception reaches the caller
     * after the finally block has run.
     */
    public InputStream getUrlData(String url) throws URISyntaxException
    {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpGet method = new HttpGet(new URI(url));
        HttpResponse res = null;
        try
        {
            // Network and protocol errors are only logged here, and the code goes on with res
            // still null.
            res = client.execute(method);
        }
        catch (ClientProtocolException e)
        {
            Log.e("Error", e.getMessage());
        }
        catch (IOException e)
        {
            Log.e("Error", e.getMessage());
        }
        try
        {
            // The whole reply is read, which closes its stream, and the client is shut down.
            return new ByteArrayInputStream(EntityUtils.toByteArray(res.getEntity()));
        }
        catch (IllegalStateException e)
        {
            Log.e("Error", e.getMessage());
        }
        catch (IOException e)
        {
            Log.e("Error", e.getMessage());
        }
        finally
        {
            // Runs on every path, including the normal return, so no connection stays open after
            // the bytes have been copied.
            client.getConnectionManager().shutdown();
        }
        return null;
    }
    /**
     * Maps a feed icon code to a localized condition text. Codes that differ only by the _d or _n
     * day/night suffix map to the same string. Any code not listed, including the empty string,
     * gives a single space. cont must be set.
     */
    public String getname(String Picture){
        return Picture.equals("bkn_d")  ? cont.getResources().getText(R.string.littlecloud).toString() :
                Picture.equals("bkn_n")  ? cont.getResources().getText(R.string.littlecloud).toString() :
                        Picture.equals("bkn_-ra_d")  ? cont.getResources().getText(R.string.littlerain).toString() :
                                Picture.equals("bkn_-ra_n")  ? cont.getResources().getText(R.string.littlerain).toString() :
                                        Picture.equals("bkn_-sn_d")  ? cont.getResources().getText(R.string.littlesnow).toString() :
                                                Picture.equals("bkn_-sn_n")  ? cont.getResources().getText(R.string.littlesnow).toString() :
                                                        Picture.equals("bkn_ra_d")  ? cont.getResources().getText(R.string.rain).toString() :
                                                                Picture.equals("bkn_ra_n")  ? cont.getResources().getText(R.string.rain).toString() :
                                                                        Picture.equals("bkn_sn_d")  ? cont.getResources().getText(R.string.snow).toString() :
                                                                                Picture.equals("bkn_sn_n")  ? cont.getResources().getText(R.string.snow).toString() :
                                                                                        Picture.equals("bl")  ? cont.getResources().getText(R.string.snowfall).toString() :
                                                                                                Picture.equals("fg_d")  ? cont.getResources().getText(R.string.fog).toString() :
                                                                                                        Picture.equals("fg_n")  ? cont.getResources().getText(R.string.fog).toString() :
                                                                                                                Picture.equals("ovc")  ? cont.getResources().getText(R.string.cloud).toString() :
                                                                                                                        Picture.equals("ovc_ra")  ? cont.getResources().getText(R.string.heavyrain).toString() :
                                                                                                                                Picture.equals("ovc_sn")  ? cont.getResources().getText(R.string.snowfall).toString() :
                                                                                                                                        Picture.equals("ovc_-ra")  ? cont.getResources().getText(R.string.littlerain).toString() :
                                                                                                                                                Picture.equals("ovc_-sn")  ? cont.getResources().getText(R.string.littlesnow).toString() :
                                                                                                                                                        Picture.equals("ovc_gr")  ? cont.getResources().getText(R.string.storm).toString() :
                                                                                                                                                                Picture.equals("ovc_ts_ra")  ? cont.getResources().getText(R.string.littlerain).toString() :
                                                                                                                                                                        Picture.equals("skc_d")  ? cont.getResources().getText(R.string.clear).toString() :
                                                                                                                                                                                Picture.equals("skc_n")  ? cont.getResources().getText(R.string.clear).toString() :
                                                                                                                                                                                        " ";
    }
    /**
     * Maps a compass code from the feed to a localized direction name. Only these eight lower-case
     * codes are known. Anything else, including the empty string left by a missing tag, becomes a
     * single space.
     */
    public String getdir(String direction){
        return direction.equals("e")  ? cont.getResources().getText(R.string.east).toString() :
                direction.equals("n")  ? cont.getResources().getText(R.string.north).toString() :
                        direction.equals("w")  ? cont.getResources().getText(R.string.west).toString() :
                                direction.equals("s")  ? cont.getResources().getText(R.string.south).toString() :
                                        direction.equals("se")  ? cont.getResources().getText(R.string.southeast).toString() :
                                                direction.equals("sw")  ? cont.getResources().getText(R.string.southwest).toString() :
                                                        direction.equals("nw")  ? cont.getResources().getText(R.string.northwest).toString() :
                                                                direction.equals("ne")  ? cont.getResources().getText(R.string.northeast).toString() :

                                                                                        " ";
    }
    /**
     * Walks the feed as a single pull-parser pass. Any Throwable, such as a null stream, a
     * malformed document, a non-numeric number, or a per-day tag before the first day tag, stops
     * parsing and sets the error flag to true. Data already collected stays in today and days.
     */
    @Override
    protected Void doInBackground(String... params) {
        try {
            XmlPullParserFactory factory_W;
            XmlPullParser xpp_W;
            factory_W = XmlPullParserFactory.newInstance();
            factory_W.setNamespaceAware(true);
            xpp_W = factory_W.newPullParser();
            // If getUrlData returns null, the InputStreamReader constructor throws, and the error
            // flag is set through the catch below.
            xpp_W.setInput(new InputStreamReader(getUrlData("http://export.yandex.ru/weather-ng/forecasts/" + params[0] + ".xml")));
            Log.v("1", "http://export.yandex.ru/weather-ng/forecasts/" + params[0] + ".xml");

            // True until the first "yesterday" tag. The feed's leading current-condition tags are
            // read only while it is true.
            boolean fact = true;
            // Part of the current day being read: 1 morning, 2 day, 3 evening, 4 night. The value
            // 0, or 5 after the night icon, means no part is active.
            int day_part = 0;
            today = new weather();
            // Each pass handles the current event and then advances with next(). nextText() inside
            // a branch moves the parser to the matching end tag, so the same start tag is never
            // handled twice.
            while (xpp_W.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (xpp_W.getEventType() == XmlPullParser.START_TAG) {
                    if (fact) {
                        // Each current-condition field is filled only while it still holds its
                        // initial default, so the first matching tag wins and later ones of the
                        // same name are skipped.
                        if (xpp_W.getName().equals("temperature") && today.fact == "") {
                            today.fact = xpp_W.nextText();
                        }
                        if (xpp_W.getName().equals("wind_speed") && today.wind_speed == "") {
                            today.wind_speed = xpp_W.nextText();
                        }
                        if (xpp_W.getName().equals("humidity") && today.humidity == "") {
                            today.humidity = xpp_W.nextText();
                        }
                        if (xpp_W.getName().equals("pressure") && today.pressure == "") {
                            today.pressure = xpp_W.nextText();
                        }
                        if (xpp_W.getName().equals("weather_type") && today.weath == "") {
                            today.weath = xpp_W.nextText();
                        }
                        if (xpp_W.getName().equals("wind_direction") && today.wind_dir == "") {
                            today.wind_dir = xpp_W.nextText();
                        }
                        if (xpp_W.getName().equals("image-v3") && today.image == "") {
                            today.image = xpp_W.nextText();
                        }
                    }
                    // This check runs after the block above, so the "yesterday" tag itself is
                    // still examined as a current-condition tag.
                    if (xpp_W.getName().equals("yesterday")) fact = false;
                    // A day tag opens a new record named by its date attribute and clears the
                    // active part, so part tags from the previous day cannot leak into it.
                    if (xpp_W.getName().equals("day")) {
                        days.add(new weather());
                        days.get(days.size() - 1).name = xpp_W.getAttributeValue(null, "date");
                        day_part = 0;
                    }

                    if (xpp_W.getName().equals("sunrise")) {
                        String time = xpp_W.nextText();
                        // "HH:MM" becomes minutes after midnight, for example "06:45" gives
                        // 6*60+45 = 405. A value without a colon throws and ends parsing with the
                        // error flag.
                        days.get(days.size() - 1).sunrise = Integer.parseInt(time.split(":")[0]) * 60 + Integer.parseInt(time.split(":")[1]);
                    }
                    if (xpp_W.getName().equals("sunset")) {
                        String time = xpp_W.nextText();
                        days.get(days.size() - 1).sunset = Integer.parseInt(time.split(":")[0]) * 60 + Integer.parseInt(time.split(":")[1]);
                    }
                    if (xpp_W.getName().equals("day_part")) {
                        // A missing or non-numeric typeid makes parseInt throw, which aborts the
                        // whole parse.
                        day_part = Integer.parseInt(xpp_W.getAttributeValue(null, "typeid"));
                    }
                    // Inside a part, a plain temperature sets both ends of the range, but only
                    // while from is still "0". temperature_from and temperature_to tags then
                    // overwrite either end. Example: temperature 5, then temperature_from 3 and
                    // temperature_to 7, gives 3 and 7.
                    if (day_part == 1) {
                        if (xpp_W.getName().equals("temperature") && days.get(days.size() - 1).morning.from == "0") {
                            days.get(days.size() - 1).morning.from = xpp_W.nextText();
                            days.get(days.size() - 1).morning.to = days.get(days.size() - 1).morning.from;
                        }
                        if (xpp_W.getName().contains("temperature_from")) {
                            days.get(days.size() - 1).morning.from = xpp_W.nextText();
                        }
                        if (xpp_W.getName().contains("temperature_to")) {
                            days.get(days.size() - 1).morning.to = xpp_W.nextText();
                        }
                        if (xpp_W.getName().contains("image-v3")) {
                            days.get(days.size() - 1).morning.img = xpp_W.nextText();
                            Log.v("morning", days.get(days.size() - 1).morning.img);
                        }
                    }
                    if (day_part == 2) {
                        if (xpp_W.getName().equals("temperature") && days.get(days.size() - 1).day.from == "0") {
                            days.get(days.size() - 1).day.from = xpp_W.nextText();
                            days.get(days.size() - 1).day.to = days.get(days.size() - 1).day.from;
                        }
                        if (xpp_W.getName().contains("temperature_from")) {
                            days.get(days.size() - 1).day.from = xpp_W.nextText();
                        }
                        if (xpp_W.getName().contains("temperature_to")) {
                            days.get(days.size() - 1).day.to = xpp_W.nextText();
                        }
                        // The daytime icon also serves as the day's overall icon, and its getname
                        // text becomes the day's short description.
                        if (xpp_W.getName().contains("image-v3")) {
                            days.get(days.size() - 1).image = xpp_W.nextText();
                            days.get(days.size() - 1).weath = getname(days.get(days.size() - 1).image);
                            days.get(days.size() - 1).day.img = days.get(days.size() - 1).image;

                            Log.v("day", days.get(days.size() - 1).day.img);
                        }
                        // Wind, humidity and pressure for a day are taken only from the daytime
                        // part. Later tags in that part overwrite earlier ones.
                        if (xpp_W.getName().contains("wind_direction")) {
                            days.get(days.size() - 1).wind_dir = xpp_W.nextText();
                        }
                        if (xpp_W.getName().contains("wind_speed")) {
                            days.get(days.size() - 1).wind_speed = xpp_W.nextText();
                        }
                        if (xpp_W.getName().contains("humidity")) {
                            days.get(days.size() - 1).humidity = xpp_W.nextText();
                        }
                        if (xpp_W.getName().equals("pressure")) {
                            days.get(days.size() - 1).pressure = xpp_W.nextText();
                        }
                    }
                    if (day_part == 3) {
                        if (xpp_W.getName().equals("temperature") && days.get(days.size() - 1).evening.from == "0") {
                            days.get(days.size() - 1).evening.from = xpp_W.nextText();
                            days.get(days.size() - 1).evening.to = days.get(days.size() - 1).evening.from;
                        }
                        if (xpp_W.getName().contains("temperature_from")) {
                            days.get(days.size() - 1).evening.from = xpp_W.nextText();
                        }
                        if (xpp_W.getName().contains("temperature_to")) {
                            days.get(days.size() - 1).evening.to = xpp_W.nextText();
                        }
                        if (xpp_W.getName().contains("image-v3")) {
                            days.get(days.size() - 1).evening.img = xpp_W.nextText();
                            Log.v("evening", days.get(days.size() - 1).evening.img);
                        }
                    }
                    if (day_part == 4) {
                        if (xpp_W.getName().equals("temperature") && days.get(days.size() - 1).night.from == "0") {
                            days.get(days.size() - 1).night.from = xpp_W.nextText();
                            days.get(days.size() - 1).night.to = days.get(days.size() - 1).night.from;
                        }
                        if (xpp_W.getName().contains("temperature_from")) {
                            days.get(days.size() - 1).night.from = xpp_W.nextText();
                        }
                        if (xpp_W.getName().contains("temperature_to")) {
                            days.get(days.size() - 1).night.to = xpp_W.nextText();
                        }
                        if (xpp_W.getName().contains("image-v3")) {
                            days.get(days.size() - 1).night.img = xpp_W.nextText();
                            Log.v("night", days.get(days.size() - 1).night.img);
                            // Moves day_part to 5 after the night icon, so any further temperature
                            // or icon tags are ignored until the next day_part or day tag.
                            day_part++;
                        }
                    }
                }
                xpp_W.next();
            }

            // Reached only when the loop ends at END_DOCUMENT without throwing.
            error_on_load(false);
        } catch (Throwable e) {
                error_on_load(true);

        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (today.weath != "" && today.weath != null&&days.size()>0) {
            SharedPreferences mSettings;
            mSettings = cont.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor_upd = mSettings.edit();
            editor_upd.putString("image",today.image);

            editor_upd.putString("weath",today.weath);
            // With rus false, this second put replaces the feed text stored just above with the
            // localized name for the current icon code.
            if(!rus) editor_upd.putString("weath",getname(today.image));
            editor_upd.putString("temp",today.fact);
            editor_upd.putString("wind_speed",today.wind_speed);
            editor_upd.putString("humidity",today.humidity);
            editor_upd.putString("pressure",today.pressure);
            // The raw compass code is stored already translated, and the same holds for each day's
            // winddir below.
            editor_upd.putString("wind_dir",getdir(today.wind_dir));
            Log.v("week_\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd_\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd",String.valueOf(days.size()));
            // Keys are "day" plus the index plus a suffix, for example the first day's night range
            // goes to "day0nfrom" and "day0nto". Keys for indexes beyond the current list size are
            // not removed, so entries from an earlier, longer list remain.
            for (int i=0;i<days.size();i++) {
                editor_upd.putString("day" + i,days.get(i).name);

                editor_upd.putInt("day" + i + "sunrise", days.get(i).sunrise);
                editor_upd.putInt("day" + i + "sunset", days.get(i).sunset);

                editor_upd.putString("day" + i + "mfrom", days.get(i).morning.from);
                editor_upd.putString("day" + i + "mto", days.get(i).morning.to);

                editor_upd.putString("day" + i + "dfrom", days.get(i).day.from);
                editor_upd.putString("day" + i + "dto", days.get(i).day.to);

                editor_upd.putString("day" + i + "efrom", days.get(i).evening.from);
                editor_upd.putString("day" + i + "eto", days.get(i).evening.to);

                editor_upd.putString("day" + i + "nfrom", days.get(i).night.from);
                editor_upd.putString("day" + i + "nto", days.get(i).night.to);

                editor_upd.putString("day" + i + "windspeed", days.get(i).wind_speed);
                editor_upd.putString("day" + i + "winddir", getdir(days.get(i).wind_dir));
                editor_upd.putString("day" + i + "pressure", days.get(i).pressure);
                editor_upd.putString("day" + i + "humidity", days.get(i).humidity);
                editor_upd.putString("day" + i + "imgm", days.get(i).morning.img);
                editor_upd.putString("day" + i + "imgd", days.get(i).day.img);
                editor_upd.putString("day" + i + "imge", days.get(i).evening.img);
                editor_upd.putString("day" + i + "imgn", days.get(i).night.img);
                editor_upd.putString("day" + i + "short", days.get(i).weath);
            }

            Log.v("widget","\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd!");
            // Wall-clock time of this save, in milliseconds since the epoch.
            editor_upd.putLong("updated", System.currentTimeMillis());
            try {
                // min and max come from day 0's morning start and daytime end. The "0" default
                // parses to 0. A non-numeric value leaves min and max as they were, and the edits
                // above are still saved.
                editor_upd.putInt("min", Integer.parseInt(days.get(0).morning.from));
                editor_upd.putInt("max",Integer.parseInt(days.get(0).day.to));
            }catch(Throwable e){
            }

            // Everything queued above, including min and max when they parsed, is written in one
            // synchronous commit.
            editor_upd.commit();
            // Parsed data is dropped once saved. today becomes null, so the null check in the
            // condition above protects a second call on this instance.
            days.clear();
            today =null;


            // A notification is built only when the "notification" preference is set. It is
            // created after the commit, so it can read the values just saved.
            if (mSettings.getBoolean("notification", false)) {
                // создаём уведомление

                NotificationUtils n=new NotificationUtils(cont);
                 n.createnotif();
            }

        }
        // Always runs, even when parsing failed or nothing was saved, so the widget repaints and
        // can show the error flag or the older data.
        Intent intent_upd=new Intent(cont, widget.class);
        intent_upd.setAction(REPAINT_WIDGET);
        intent_upd.putExtra("com",   "update");
        // Request code 0 and flags 0 mean an existing matching PendingIntent is reused. send()
        // delivers the broadcast right away, and a cancelled intent is only logged.
        PendingIntent actionPendingIntent3 = PendingIntent.getBroadcast(cont,0,intent_upd , 0);
        try { actionPendingIntent3.send();} catch (PendingIntent.CanceledException e) {e.printStackTrace();}

    }

}
