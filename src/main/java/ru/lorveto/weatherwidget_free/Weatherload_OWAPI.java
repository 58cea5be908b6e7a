/*
 * Downloads a city's weather from OpenWeatherMap in a background task, parses three XML replies
 * and stores the result in shared preferences for the home-screen widget. The caller supplies the
 * context through onPreExecute(Context) before the task runs. doInBackground builds a list of day
 * records from the daily forecast and a separate record for current conditions, then refines each
 * day's morning, day, evening and night slots from the three-hour forecast. Sunrise and sunset
 * from the daily reply, kept as local minutes, decide which icons get their night variant.
 * onPostExecute writes everything under per-day keys and records the update time, then sends a
 * repaint broadcast to the widget receiver whether or not loading succeeded.
 */
package ru.lorveto.weatherwidget_free;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.lorveto.weatherwidget_free.utils.NotificationUtils;

/**
 * The String parameter is the city name. The task has no progress or result value, so the parsed
 * data reaches onPostExecute through the fields today and days. As an AsyncTask, an instance can
 * be executed only once.
 */
class Weatherload_OWAPI extends AsyncTask<String, Void, Void> {
    /**
     * Name of the preferences file shared by the error flag, the saved weather and the
     * "notification" switch.
     */
    final static public String APP_PREFERENCES = "weatherset";
    /**
     * Action placed on the broadcast sent at the end of onPostExecute.
     */
    static public String REPAINT_WIDGET = "REPAINT_WIDGET";
    /**
     * Set only by onPreExecute(Context). Every preference, resource and intent call in the class
     * goes through it.
     */
    Context cont;

    /**
     * Holds one forecast day from the daily reply, or current conditions when used as today.
     * String fields keep the API's values as text so they can be stored directly, and sunrise and
     * sunset are minutes after local midnight.
     */
    public class weather {
        String fact = "";
        String weath = "";
        String image = "";
        String pressure = "";
        String humidity = "";
        String wind_speed = "";
        String wind_dir = "";
        String name = ""; //дата дня
        int sunset = 0;
        int sunrise = 0;
        /**
         * Each part carries its own temperature range and icon. The daily pass fills all four with
         * the day's range and icon, and the three-hour pass then overwrites them.
         */
        fromto morning = new fromto();
        fromto day = new fromto();
        fromto evening = new fromto();
        fromto night = new fromto();
    }

    /**
     * Temperature range as whole-degree strings plus an icon code. The "0" defaults are stored
     * when no temperature arrived, and onPostExecute parses day 0's values as integers.
     */
    public class fromto {
        String from = "0";
        String to = "0";
        String img = "";
    }

    /**
     * Current conditions. It is replaced at the start of the daily and current passes and set to
     * null once saved.
     */
    weather today = new weather();
    /**
     * Chooses the request language, and decides whether the stored current description is the
     * API's text or a resource label.
     */
    boolean rus = false;
    /**
     * Daily records in reply order; index i becomes the "day"+i prefix of the stored keys.
     */
    ArrayList<weather> days = new ArrayList<weather>();

    /**
     * This is an overload, not the framework's no-argument onPreExecute, so the caller must invoke
     * it before execute; otherwise cont is null and the calls on it throw. It sets rus when the
     * locale's display name contains either of two fixed strings.
     */
    protected void onPreExecute(Context cont) {
        super.onPreExecute();
        this.cont = cont;
        if (cont.getResources().getConfiguration().locale.getDisplayName().contains("\ufffd\ufffd\ufffd") || cont.getResources().getConfiguration().locale.getDisplayName().contains("\ufffd\ufffd\ufffd")) {

            rus = true;
        }
    }

    /**
     * Fetches url with a fresh client and returns the whole body as an in-memory stream, so the
     * parser can read it after the connection is closed. Protocol and I/O errors from the request
     * are only logged. A failure while reading the body returns null, and a malformed url throws
     * URISyntaxException to the caller.
     */
    public InputStream getUrlData(String url) throws URISyntaxException {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpGet method =
                new HttpGet(new URI(url));
        HttpResponse res = null;
        try {
            res = client.execute(method);
        } catch (ClientProtocolException e) {
            Log.e("Error", e.getMessage());
        } catch (IOException e) {
            Log.e("Error", e.getMessage());
        }

        try {
            // The whole reply is read, which closes its stream, and the client is shut down.
            return new ByteArrayInputStream(EntityUtils.toByteArray(res.getEntity()));
        } catch (IllegalStateException e) {
            Log.e("Error", e.getMessage());
        } catch (IOException e) {
            Log.e("Error", e.getMessage());
        } finally {
            client.getConnectionManager().shutdown();
        }
        return null;

    }

    /**
     * Stores the outcome of the last load. commit writes synchronously, so the flag is persisted
     * before onPostExecute reads it on the main thread.
     */
    public void error_on_load(boolean error) {
        SharedPreferences mSettings = cont.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor_upd = mSettings.edit();
        editor_upd.putBoolean("error_on_load", error);
        editor_upd.commit();
    }

    /**
     * Maps an icon code to a localized label, used instead of the API's description when rus is
     * false. Day and night codes share a label, so a night icon such as "skc_n" still reads as
     * clear. An empty code from getname_fromcode, or any code not listed, gives a single space.
     */
    public String getname(String Picture) {
        return Picture.equals("bkn_d") ? cont.getResources().getText(R.string.littlecloud).toString() : Picture.equals("bkn_n") ? cont.getResources().getText(R.string.littlecloud).toString() : Picture.equals("bkn_-ra_d") ? cont.getResources().getText(R.string.littlerain).toString() : Picture.equals("bkn_-ra_n") ? cont.getResources().getText(R.string.littlerain).toString() : Picture.equals("bkn_-sn_d") ? cont.getResources().getText(R.string.littlesnow).toString() : Picture.equals("bkn_-sn_n") ? cont.getResources().getText(R.string.littlesnow).toString() : Picture.equals("bkn_ra_d") ? cont.getResources().getText(R.string.rain).toString() : Picture.equals("bkn_ra_n") ? cont.getResources().getText(R.string.rain).toString() : Picture.equals("bkn_sn_d") ? cont.getResources().getText(R.string.snow).toString() : Picture.equals("bkn_sn_n") ? cont.getResources().getText(R.string.snow).toString() : Picture.equals("bl") ? cont.getResources().getText(R.string.snowfall).toString() : Picture.equals("fg_d") ? cont.getResources().getText(R.string.fog).toString() : Picture.equals("fg_n") ? cont.getResources().getText(R.string.fog).toString() : Picture.equals("ovc") ? cont.getResources().getText(R.string.cloud).toString() : Picture.equals("ovc_ra") ? cont.getResources().getText(R.string.heavyrain).toString() : Picture.equals("ovc_sn") ? cont.getResources().getText(R.string.snowfall).toString() : Picture.equals("ovc_-ra") ? cont.getResources().getText(R.string.littlerain).toString() : Picture.equals("ovc_-sn") ? cont.getResources().getText(R.string.littlesnow).toString() : Picture.equals("ovc_gr") ? cont.getResources().getText(R.string.storm).toString() : Picture.equals("ovc_ts_ra") ? cont.getResources().getText(R.string.littlerain).toString() : Picture.equals("skc_d") ? cont.getResources().getText(R.string.clear).toString() : Picture.equals("skc_n") ? cont.getResources().getText(R.string.clear).toString() : " ";
    }

    /**
     * Turns an OpenWeatherMap condition number into an icon code. Specific numbers are checked
     * first with contains, then the first digit picks a family: "802" matches no specific case and
     * falls to "8", giving "ovc", while "711" gives "fg_d" through "7". Numbers starting with
     * another digit yield "". An empty string throws from substring, which ends in
     * doInBackground's catch.
     */
    public String getname_fromcode(String number) {
        return number.contains("500") ? "bkn_-ra_d" : number.contains("501") ? "bkn_-ra_d" : number.contains("502") ? "bkn_ra_d" : number.contains("503") ? "ovc_-ra" : number.contains("504") ? "ovc_ra" : number.contains("521") ? "ovc_ra" :
                number.contains("600") ? "bkn_-sn_d" : number.contains("601") ? "bkn_sn_d" : number.contains("602") ? "ovc_-sn" : number.contains("621") ? "ovc_sn" :
                        number.contains("741") ? "fg_d" : number.contains("800") ? "skc_d" : number.contains("801") ? "bkn_d" : number.contains("803") ? "ovc" :
                                number.contains("804") ? "ovc" : number.contains("906") ? "ovc_gr" : number.substring(0, 1).equals("2") ? "ovc_ts_ra" : number.substring(0, 1).equals("3") ? "ovc_-ra" :
                                        number.substring(0, 1).equals("5") ? "ovc_ra" : number.substring(0, 1).equals("6") ? "ovc_sn" : number.substring(0, 1).equals("7") ? "fg_d" : number.substring(0, 1).equals("8") ? "ovc" : number.substring(0, 1).equals("9") ? "ovc_ts_ra" : "";
    }

    /**
     * Translates a lower-case compass code of one or two letters into a localized name. The parser
     * trims longer codes to their last two letters first. Anything else, including the empty
     * default, gives a single space.
     */
    public String getdir(String direction) {
        return direction.equals("e") ? cont.getResources().getText(R.string.east).toString() : direction.equals("n") ? cont.getResources().getText(R.string.north).toString() : direction.equals("w") ? cont.getResources().getText(R.string.west).toString() :
                direction.equals("s") ? cont.getResources().getText(R.string.south).toString() : direction.equals("se") ? cont.getResources().getText(R.string.southeast).toString() : direction.equals("sw") ? cont.getResources().getText(R.string.southwest).toString() :
                        direction.equals("nw") ? cont.getResources().getText(R.string.northwest).toString() : direction.equals("ne") ? cont.getResources().getText(R.string.northeast).toString() : " ";
    }

    /**
     * Makes the night variant by replacing every 'd' with 'n': "bkn_-ra_d" becomes "bkn_-ra_n",
     * while codes without a 'd', such as "ovc" or "ovc_ts_ra", come back unchanged.
     */
    public String get_night(String Picture) {
        return Picture.replace("d", "n");
    }


    /**
     * Runs three passes, and their order matters. The daily pass creates the day records and sets
     * rise and set; the current pass needs rise and set for its icon; the three-hour pass writes
     * into existing days by date. Any throwable, such as a null stream from getUrlData or a
     * missing attribute, skips the remaining work and records error_on_load(true), leaving partly
     * filled fields as they are.
     */
    @Override
    protected Void doInBackground(String... params) {

        try {
            String lang = "en";
            if (rus) lang = "ru";
            XmlPullParserFactory factory_W = XmlPullParserFactory.newInstance();
            factory_W.setNamespaceAware(true);
            XmlPullParser xpp_W = factory_W.newPullParser();
            // Requests a daily forecast of ten days in metric units, so temperatures are Celsius
            // and wind is in metres per second. Only spaces in the city name are escaped.
            xpp_W.setInput(new InputStreamReader(getUrlData("http://api.openweathermap.org/data/2.5/forecast/daily?q=" + params[0].replace(" ", "%20") + "&mode=xml&APPID=YOUR_OPENWEATHERMAP_APP_ID&cnt=10&units=metric&lang=" + lang)));
            Log.v("ww22", "http://api.openweathermap.org/data/2.5/forecast/daily?q=" + params[0] + "&mode=xml&cnt=10&units=metric&lang=" + lang);
            // Hold sunrise and sunset in local minutes from the latest <sun> element; both stay 0
            // until one is parsed.
            int rise = 0;
            int set = 0;
            today = new weather();
            // Only start tags are handled, and the parser advances one event per turn. Each
            // element below writes into the last day added, so it must follow a <time> tag;
            // otherwise days.get(-1) throws.
            while (xpp_W.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (xpp_W.getEventType() == XmlPullParser.START_TAG) {
                    if (xpp_W.getName().equals("time")) {
                        // Each day copies rise and set as they stand when its <time> starts. Days
                        // therefore carry sun times only when a <sun> element came earlier in the
                        // reply; otherwise they keep 0.
                        days.add(new weather());
                        days.get(days.size() - 1).name = xpp_W.getAttributeValue(null, "day");
                        days.get(days.size() - 1).sunrise = rise;
                        days.get(days.size() - 1).sunset = set;
                    }

                    if (xpp_W.getName().equals("sun")) {
                        // The raw offset excludes daylight saving, and converting it to hours
                        // drops any minutes, so a +5:30 zone counts as 5.
                        int mGMTOffset = (new GregorianCalendar()).getTimeZone().getRawOffset();
                        long gmt_offset = TimeUnit.HOURS.convert(mGMTOffset, TimeUnit.MILLISECONDS);
                        String time = xpp_W.getAttributeValue(null, "rise");
                        String time2 = xpp_W.getAttributeValue(null, "set");
                        // Only the time after 'T' is kept, and its hour and minute give minutes
                        // since midnight: "04:12:33" gives 4 * 60 + 12 = 252.
                        time = time.split("T")[1];
                        time2 = time2.split("T")[1];
                        rise = Integer.parseInt(time.split(":")[0]) * 60 + Integer.parseInt(time.split(":")[1]);
                        set = Integer.parseInt(time2.split(":")[0]) * 60 + Integer.parseInt(time2.split(":")[1]);
                        Log.v("ww22", "TZ " + String.valueOf(gmt_offset));
                        Log.v("ww22", "TZ " + String.valueOf(set));
                        // перевод из UTC в местное время, в минутах
                        // (wrapped into one day)
                        rise = (int) ((rise + gmt_offset * 60 + 1440) % 1440);
                        // With a +3 h zone, 252 becomes (252 + 180 + 1440) % 1440 = 432, which is
                        // 07:12. The added 1440 keeps western zones positive: with -5 h, 252 - 300
                        // + 1440 = 1392, which is 23:12.
                        set = (int) ((set + gmt_offset * 60 + 1440) % 1440);

                    }


                    // The daily minimum and maximum seed all four parts, so a part that no
                    // three-hour slot reaches still shows the day's range.
                    if (xpp_W.getName().equals("temperature")) {


                        String minn = xpp_W.getAttributeValue(null, "min");
                        String maxx = xpp_W.getAttributeValue(null, "max");


                        // Cutting at the decimal point truncates toward zero, and parseInt
                        // normalises the text: "-3.7" gives "-3", "12.00" gives "12", and "-0.5"
                        // gives "-0" and then "0".
                        if (minn.contains("."))
                            minn = minn.substring(0, minn.indexOf("."));
                        if (maxx.contains("."))
                            maxx = maxx.substring(0, maxx.indexOf("."));

                        minn = String.valueOf(Integer.parseInt(minn));
                        maxx = String.valueOf(Integer.parseInt(maxx));

                        days.get(days.size() - 1).morning.from = minn;
                        days.get(days.size() - 1).morning.to = maxx;

                        days.get(days.size() - 1).day.from = minn;
                        days.get(days.size() - 1).day.to = maxx;

                        days.get(days.size() - 1).evening.from = minn;
                        days.get(days.size() - 1).evening.to = maxx;

                        days.get(days.size() - 1).night.from = minn;
                        days.get(days.size() - 1).night.to = maxx;


                    }


                    // weath takes the API's description. The evening gets the night icon when
                    // sunset falls before 1080 minutes (18:00), for example a sunset of 1020
                    // (17:00). The night part always uses the night icon.
                    if (xpp_W.getName().equals("symbol")) {
                        String img1 = getname_fromcode(xpp_W.getAttributeValue(null, "number"));
                        days.get(days.size() - 1).weath = xpp_W.getAttributeValue(null, "name");
                        days.get(days.size() - 1).morning.img = img1;
                        days.get(days.size() - 1).day.img = img1;
                        if (1080 > set)
                            days.get(days.size() - 1).evening.img = get_night(img1);
                        else
                            days.get(days.size() - 1).evening.img = img1;
                        days.get(days.size() - 1).night.img = get_night(img1);

                    }


                    // Longer compass codes keep only their last two letters, so "NNE" becomes "ne"
                    // and "SSW" becomes "sw", matching the cases getdir knows.
                    if (xpp_W.getName().equals("windDirection")) {


                        String wd = xpp_W.getAttributeValue(null, "code");

                        if (wd.length() > 2)
                            wd = wd.substring(wd.length() - 2);
                        wd = wd.toLowerCase();
                        days.get(days.size() - 1).wind_dir = wd;

                    }

                    // Wind speed is kept as the raw "mps" text.
                    if (xpp_W.getName().equals("windSpeed")) {

                        days.get(days.size() - 1).wind_speed = xpp_W.getAttributeValue(null, "mps");

                    }


                    if (xpp_W.getName().equals("humidity")) {

                        days.get(days.size() - 1).humidity = xpp_W.getAttributeValue(null, "value");

                    }


                    if (xpp_W.getName().equals("pressure")) {


                        // гПа в мм рт. ст.
                        float ft = (float) (Float.parseFloat(xpp_W.getAttributeValue(null, "value")) / 1.3332);

                        // For example, 1013 / 1.3332 ≈ 759.8 rounds to 760, which is stored as an
                        // integer string.
                        days.get(days.size() - 1).pressure = String.valueOf(Math.round(ft));

                    }


                }
                xpp_W.next();
            }


            XmlPullParserFactory factory_W2 = XmlPullParserFactory.newInstance();
            factory_W2.setNamespaceAware(true);
            XmlPullParser xpp_W2 = factory_W2.newPullParser();
            // Requests current conditions. today is reset just below, so only this pass fills it.
            xpp_W2.setInput(new InputStreamReader(getUrlData("http://api.openweathermap.org/data/2.5/weather?q=" + params[0].replace(" ", "%20") + "&mode=xml&APPID=YOUR_OPENWEATHERMAP_APP_ID&units=metric&lang=" + lang)));
            Log.v("ww22", "http://api.openweathermap.org/data/2.5/weather?q=" + params[0] + "&mode=xml&units=metric&lang=" + lang);
            today = new weather();
            while (xpp_W2.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (xpp_W2.getEventType() == XmlPullParser.START_TAG) {
                    // The current temperature is truncated like the daily values, so "21.6" gives
                    // "21".
                    if (xpp_W2.getName().equals("temperature")) {


                        String fact_temp = xpp_W2.getAttributeValue(null, "value");

                        if (fact_temp.contains("."))
                            fact_temp = fact_temp.substring(0, fact_temp.indexOf("."));

                        fact_temp = String.valueOf(Integer.parseInt(fact_temp));
                        today.fact = fact_temp;

                    }

                    // Metric units make this value metres per second.
                    if (xpp_W2.getName().equals("speed")) {
                        today.wind_speed = xpp_W2.getAttributeValue(null, "value");
                    }

                    if (xpp_W2.getName().equals("humidity")) {
                        today.humidity = xpp_W2.getAttributeValue(null, "value");
                    }


                    if (xpp_W2.getName().equals("pressure")) {


                        // Uses the same hectopascal-to-millimetre conversion as the daily pass.
                        float ft = (float) (Float.parseFloat(xpp_W2.getAttributeValue(null, "value")) / 1.3332);

                        today.pressure = String.valueOf(Math.round(ft));
                    }
                    // Trims the code to two letters, as the windDirection case of the daily pass
                    // does.
                    if (xpp_W2.getName().equals("direction")) {


                        String wd = xpp_W2.getAttributeValue(null, "code");
                        Log.v("ww22", "today,wd " + wd);
                        if (wd.length() > 2)
                            wd = wd.substring(wd.length() - 2);
                        wd = wd.toLowerCase();
                        today.wind_dir = wd;
                    }
                    if (xpp_W2.getName().equals("weather")) {

                        long dtMili = System.currentTimeMillis();
                        Date dt = new Date(dtMili);
                        // Date.getHours uses the device time zone. rise and set are the local
                        // sunrise and sunset in minutes from the last <sun> of the daily pass. For
                        // example, 19:30 is 1170, which is later than a sunset of 1140, and 05:00 is
                        // 300, earlier than a sunrise of 420, so both get the night icon.
                        int minutes = dt.getHours() * 60 + dt.getMinutes();
                        if (minutes > set || minutes < rise)
                            today.image = get_night(getname_fromcode(xpp_W2.getAttributeValue(null, "number")));
                        else
                            today.image = getname_fromcode(xpp_W2.getAttributeValue(null, "number"));
                        // This is the API's description text. It is stored as is only when rus is
                        // true; otherwise onPostExecute replaces it with a label derived from
                        // image.
                        today.weath = xpp_W2.getAttributeValue(null, "value");

                    }


                }
                xpp_W2.next();
            }


            // day_pos and day_part persist across <time> tags. A slot whose date matches no day
            // reuses the last matched index (0 at the start), and an hour not listed below keeps
            // the previous slot's part: an 03 slot after a 00 slot counts as morning.
            int day_pos = 0;
            int day_part = 1;


            XmlPullParserFactory factory_W3 = XmlPullParserFactory.newInstance();
            factory_W3.setNamespaceAware(true);
            XmlPullParser xpp_W3 = factory_W3.newPullParser();

            // Requests the three-hour forecast, whose slots refine the parts of days already
            // created by the daily pass.
            xpp_W3.setInput(new InputStreamReader(getUrlData("http://api.openweathermap.org/data/2.5/forecast?q=" + params[0].replace(" ", "%20") + "&mode=xml&APPID=YOUR_OPENWEATHERMAP_APP_ID&units=metric&lang=" + lang)));

            while (xpp_W3.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (xpp_W3.getEventType() == XmlPullParser.START_TAG) {
                    if (xpp_W3.getName().equals("time")) {


                        // The date part of "from" is matched against each day's name, and the
                        // two-digit hour picks the part.
                        String time_str = xpp_W3.getAttributeValue(null, "from").split("T")[0];
                        String day_prt_str = xpp_W3.getAttributeValue(null, "from").split("T")[1].split(":")[0];

                        // The part mapping sits inside the loop over days, so it runs only when
                        // days is non-empty. Repeating it for each day gives the same result.
                        for (int i = 0; i < days.size(); i++) {
                            if (days.get(i).name.equals(time_str)) day_pos = i;
                            if (day_prt_str.equals("00")) day_part = 1;
                            if (day_prt_str.equals("09")) day_part = 1;
                            if (day_prt_str.equals("12")) day_part = 2;
                            if (day_prt_str.equals("15")) day_part = 2;
                            if (day_prt_str.equals("18")) day_part = 3;
                            if (day_prt_str.equals("21")) day_part = 4;
                        }


                    }


                    // Slots are applied in reply order, so when several fall in the same part the
                    // last one wins: 15:00 overwrites 12:00 for the day part, and 09:00 overwrites
                    // 00:00 for morning.
                    if (xpp_W3.getName().equals("temperature")) {


                        String min_str = xpp_W3.getAttributeValue(null, "min");
                        if (min_str.contains("."))
                            min_str = min_str.substring(0, min_str.indexOf("."));
                        min_str = String.valueOf(Integer.parseInt(min_str));
                        String max_str = xpp_W3.getAttributeValue(null, "max");
                        if (max_str.contains("."))
                            max_str = max_str.substring(0, max_str.indexOf("."));
                        max_str = String.valueOf(Integer.parseInt(max_str));
                        // минимум и максимум;

                        if (day_part == 1) {

                            days.get(day_pos).morning.from = min_str;
                            days.get(day_pos).morning.to = max_str;
                        }

                        if (day_part == 2) {

                            days.get(day_pos).day.from = min_str;
                            days.get(day_pos).day.to = max_str;
                        }

                        if (day_part == 3) {

                            days.get(day_pos).evening.from = min_str;
                            days.get(day_pos).evening.to = max_str;
                        }

                        if (day_part == 4) {

                            days.get(day_pos).night.from = min_str;
                            days.get(day_pos).night.to = max_str;
                        }

                    }


                    // Each slot also sets the day-level image and weath, so the last slot of a
                    // date decides them. Evening and night icons follow the same night rules as
                    // the daily pass.
                    if (xpp_W3.getName().equals("symbol")) {
                        String img1 = getname_fromcode(xpp_W3.getAttributeValue(null, "number"));
                        days.get(day_pos).image = img1;

                        if (day_part == 1) {
                            days.get(day_pos).morning.img = img1;
                        }

                        if (day_part == 2) {
                            days.get(day_pos).day.img = img1;
                        }
                        if (day_part == 3 && 1080 > set)
                            days.get(day_pos).evening.img = get_night(img1);
                        else if (day_part == 3)
                            days.get(day_pos).evening.img = img1;
                        if (day_part == 4) {
                            days.get(day_pos).night.img = get_night(img1);
                        }

                        days.get(day_pos).weath = xpp_W3.getAttributeValue(null, "name");


                    }

                }
                xpp_W3.next();
            }

            // Reached only when all three replies parsed without throwing.
            error_on_load(false);
        } catch (Throwable e) {
            error_on_load(true);
        }
        return null;
    }

    /**
     * Runs on the main thread. It shows a toast if the error flag is set, saves the parsed data
     * when there is enough of it, and always asks the widget to repaint.
     */
    @Override
    protected void onPostExecute(Void result) {

        super.onPostExecute(result);
        SharedPreferences mSettings = cont.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        // The flag is read back from preferences, so it reflects what doInBackground committed.
        if (mSettings.getBoolean("error_on_load", false)) {
            Toast.makeText(cont, cont.getResources().getText(R.string.error_on_load), Toast.LENGTH_LONG).show();
        }


        // Saving needs a current description and at least one day. Otherwise the weather stored
        // earlier stays untouched.
        if (today.weath != "" && today.weath != null && days.size() > 0) {
            SharedPreferences.Editor editor_upd = mSettings.edit();
            //сохраняем текущую погоду
            editor_upd.putString("image", today.image);
            editor_upd.putString("weath", today.weath);
            // When rus is false, the API text is overwritten by a resource label from the icon
            // code, so a code outside getname's list stores a single space.
            if (!rus) editor_upd.putString("weath", getname(today.image));

            editor_upd.putString("temp", today.fact);
            editor_upd.putString("wind_speed", today.wind_speed);
            editor_upd.putString("humidity", today.humidity);
            editor_upd.putString("pressure", today.pressure);
            // Wind direction is stored as its localized name, not as the code.
            editor_upd.putString("wind_dir", getdir(today.wind_dir));

            Log.v("week_\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd_\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd", String.valueOf(days.size()));
            // Keys take the form "day"+i+suffix, such as "day0mfrom" or "day2imgn". Keys from an
            // earlier, longer list are not removed when fewer days arrive.
            for (int i = 0; i < days.size(); i++) {
                editor_upd.putString("day" + i, days.get(i).name);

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
                // "min" and "max" come from day 0: the morning minimum and the day-part maximum.
                // Both are integer strings from the temperature parsing, or the "0" default.
                if (i == 0) {
                    editor_upd.putInt("min", Integer.parseInt(days.get(i).morning.from));
                    editor_upd.putInt("max", Integer.parseInt(days.get(i).day.to));
                }

            }

            Log.v("widget", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd!");
            //дата обновления
            editor_upd.putLong("updated", System.currentTimeMillis());
            editor_upd.commit();
            days.clear();
            today = null;

            // Notification is created only when the stored "notification" flag is true.
            if (mSettings.getBoolean("notification", false)) {
                NotificationUtils n = new NotificationUtils(cont);
                n.createnotif();
            }

        }

        // The broadcast goes out even when loading failed or nothing was saved, so the widget
        // repaints with whatever is stored. It targets the widget receiver class explicitly, with
        // action REPAINT_WIDGET and extra "com" set to "update".
        Intent intent_upd = new Intent(cont, widget.class);
        intent_upd.setAction(REPAINT_WIDGET);
        intent_upd.putExtra("com", "update");
        PendingIntent actionPendingIntent3 = PendingIntent.getBroadcast(cont, 0, intent_upd, 0);
        try {
            actionPendingIntent3.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }

    }
}
