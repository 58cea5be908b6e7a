/*
 * Shows a multi-day weather forecast read entirely from the "weatherset" SharedPreferences: a row
 * of six day cells with weekday and icon, and a detail panel for the selected day. Tapping a cell
 * stores its index in day_clicked, and set_ll_color moves the highlight and calls load_weather.
 * load_weather then refills the panel through change_data, behind a fade on API 16 and up. On a
 * static wallpaper the background is a downscaled, blurred and darkened copy of that wallpaper.
 * The options menu opens other screens or sends an update broadcast to the widget receiver, and
 * the activity finishes itself whenever it is paused.
 */
package ru.lorveto.weatherwidget_free;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.Time;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.Calendar;

import ru.lorveto.weatherwidget_free.utils.ActivitySwipeDetector;
import ru.lorveto.weatherwidget_free.utils.FastBlur;

/**
 * Every per-day preference key is built as "day" + index + suffix, with index 0 meaning today; for
 * example, "day2imgd" is the afternoon icon name for the third cell.
 */
public class all_weather extends Activity {

    /**
     * Root layout of the screen; blur() replaces its background, and it is measured before the
     * blur runs.
     */
    private RelativeLayout background_view;
    private ImageView background_image;
    /**
     * Action string set on the broadcast sent to the widget class when the user asks for an
     * update.
     */
    public static String tag = "MainActivity";
    public static String ACTION_WIDGET_RECEIVER = "ActionReceiverWidget";
    /**
     * Holds the "weatherset" preferences once onCreate runs; the day cells, the detail panel and
     * the menu update all read or write it.
     */
    SharedPreferences mSettings;
    public static final String APP_PREFERENCES = "weatherset";
    LinearLayout moveevent_layout;
    SharedPreferences.Editor editor;
    /**
     * Wallpaper bitmap captured in onCreate and read later by the pre-draw listener in applyBlur.
     */
    Bitmap bmp;
    /**
     * Static so the static helpers getbmp and setImage can reach resources and preferences; it is
     * set in onCreate, so those helpers work only after an instance has been created.
     */
    static Context cont = null;
    /**
     * Index of the selected day cell, 0 to 5, matching the "day<N>" preference prefix.
     */
    public int day_clicked = 0;
    /**
     * Makes the first set_ll_color call only set the highlight, because onCreate has already
     * filled the data through show_selected_day.
     */
    boolean start1 = true;
    /**
     * Touch events on the detail panel go to an ActivitySwipeDetector instead.
     */
    View.OnTouchListener gestureListener;

    @Override
    public void onCreate(Bundle icicle) {
        // onCreate fills the panel, highlights cell 0, fills the six cells, sets up the wallpaper
        // background and then adds the ad banner.
        super.onCreate(icicle);
        setContentView(R.layout.allweather);
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        this.cont = this;
        background_image = (ImageView) findViewById(R.id.back_img);
        background_view = (RelativeLayout) findViewById(R.id.allweather_view);
        TextView tw_d1 = (TextView) findViewById(R.id.textday1);
        TextView tw_d2 = (TextView) findViewById(R.id.textday2);
        TextView tw_d3 = (TextView) findViewById(R.id.textday3);
        TextView tw_d4 = (TextView) findViewById(R.id.textday4);
        TextView tw_d5 = (TextView) findViewById(R.id.textday5);
        TextView tw_d6 = (TextView) findViewById(R.id.textday6);
        ImageView iw1 = (ImageView) findViewById(R.id.imagev_1);
        ImageView iw2 = (ImageView) findViewById(R.id.imagev_2);
        ImageView iw3 = (ImageView) findViewById(R.id.imagev_3);
        ImageView iw4 = (ImageView) findViewById(R.id.imagev_4);
        ImageView iw5 = (ImageView) findViewById(R.id.imagev_5);
        ImageView iw6 = (ImageView) findViewById(R.id.imagev_6);
        LinearLayout ll1 = (LinearLayout) findViewById(R.id.firstdayll);
        LinearLayout ll2 = (LinearLayout) findViewById(R.id.seconddayll);
        LinearLayout ll3 = (LinearLayout) findViewById(R.id.thirddayll);
        LinearLayout ll4 = (LinearLayout) findViewById(R.id.forthdayll);
        LinearLayout ll5 = (LinearLayout) findViewById(R.id.fifthdayll);
        LinearLayout ll6 = (LinearLayout) findViewById(R.id.sixdayll);
        moveevent_layout = (LinearLayout) findViewById(R.id.moveevent_layout);
        // Swipes over the detail panel are handed to ActivitySwipeDetector, which gets this
        // activity both as context and as the object it acts on.
        ActivitySwipeDetector activitySwipeDetector = new ActivitySwipeDetector(this,this);
        moveevent_layout.setOnTouchListener(activitySwipeDetector);
        // Each of the six cell listeners only sets day_clicked and calls set_ll_color, which
        // redraws the highlight and reloads the panel.
        ll1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                day_clicked = 0;
                set_ll_color();

            }
        });
        ll2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                day_clicked = 1;
                set_ll_color();

            }
        });
        ll3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                day_clicked = 2;
                set_ll_color();

            }
        });
        ll4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                day_clicked = 3;
                set_ll_color();

            }
        });
        ll5.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                day_clicked = 4;
                set_ll_color();

            }
        });
        ll6.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                day_clicked = 5;
                set_ll_color();

            }
        });
        // Order matters here: show_selected_day fills the panel for day 0 first, so the following
        // set_ll_color call, consuming start1, only draws the highlight and skips a second load
        // with its fade.
        day_clicked = 0;
        show_selected_day();
        set_ll_color();
        // The loop index picks which cell's views go to set_week; index 6 matches no branch, so
        // six cells are filled.
        for (int i = 0; i < 7; i++) {
            if (i == 0)
                set_week(iw1, tw_d1, i);
            if (i == 1)
                set_week(iw2, tw_d2, i);
            if (i == 2)
                set_week(iw3, tw_d3, i);
            if (i == 3)
                set_week(iw4, tw_d4, i);
            if (i == 4)
                set_week(iw5, tw_d5, i);
            if (i == 5)
                set_week(iw6, tw_d6, i);

        }
        WallpaperManager myWallpaperManager = WallpaperManager
                .getInstance(getApplicationContext());
        // getWallpaperInfo returns null for a static wallpaper, so the call throws and is_live
        // becomes false; only a live wallpaper leaves it true.
        boolean is_live = true;
        try {
            myWallpaperManager.getWallpaperInfo().getPackageName();
        } catch (Exception ex) {
            is_live = false;
        }
        // The cast to BitmapDrawable and the blur setup sit in one try, so any wallpaper that
        // cannot be read as a bitmap leaves the layout's own background in place.
        try {
            Drawable wallpaperDrawable = myWallpaperManager.getDrawable();
            this.bmp = ((BitmapDrawable) wallpaperDrawable).getBitmap();
            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            // Blur runs only on API 16 and up with a static wallpaper, since a live wallpaper has
            // no fixed image to copy.
            if (currentapiVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN && !is_live) {
                applyBlur();
            }
        } catch (Exception e) {
        }
        AdView adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.BANNER);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.allweather_view);
        // Index 0 places the banner first among the root's children, so it is drawn beneath the
        // views that were inflated from the layout.
        layout.addView(adView, 0);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    /**
     * Defers the blur until just before the first draw, because blur() needs the measured size and
     * position of background_view; the listener removes itself so the blur runs once.
     */
    private void applyBlur() {
        this.background_image.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                background_image.getViewTreeObserver().removeOnPreDrawListener(this);
                background_image.buildDrawingCache();
                blur(bmp, background_view);
                return true;
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void blur(Bitmap bkg, View view) {
        // Draws the wallpaper into a bitmap one tenth the view's size, blurs it, darkens it and
        // sets it as the view's background. Blurring the small bitmap with radius 4 and letting it
        // scale up spreads the blur over roughly ten times that distance on screen.
        final float scaleFactor = 10;
        final float radius = 4;
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Overlay size is the measured view size divided by 10; for example, a 1080×1920 view
        // gives a 108×192 bitmap.
        Bitmap overlay = Bitmap.createBitmap((int) (view.getMeasuredWidth() / scaleFactor),
                (int) (view.getMeasuredHeight() / scaleFactor), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlay);
        // draw the downscaled wallpaper centred horizontally behind the view
        canvas.translate(-view.getLeft() / scaleFactor- (bkg.getWidth() / scaleFactor - size.x/scaleFactor )/2, -view.getTop() / scaleFactor);
        canvas.scale(1 / scaleFactor, 1 / scaleFactor);
        // Scaling after translating means the wallpaper is drawn at one tenth size. With a
        // 2160-pixel-wide wallpaper on a 1080-pixel screen, the horizontal shift is (216 − 108) /
        // 2 = 54 scaled pixels, so the visible part is the wallpaper's centre.
        canvas.drawBitmap(bkg, 0, 0, null);
        overlay = FastBlur.doBlur(overlay, (int) radius, true);
        Canvas cnvText = new Canvas(overlay);
        Paint p = new Paint();
        // The lighting filter multiplies each colour channel by 0x88/0xFF, about 0.53, and adds 1.
        // A channel of 200 becomes about 107, so the blurred image comes out darker behind the
        // text.
        ColorFilter filter = new LightingColorFilter(0xFF888888,1);
        p.setColorFilter(filter);
        cnvText.drawBitmap(overlay, 0, 0, p);
        view.setBackground(new BitmapDrawable(getResources(), overlay));
    }

    /**
     * Fills one day cell: an abbreviated weekday taken from the stored "day<i>" date, and that
     * day's afternoon icon. A night icon is used when the current time falls outside the stored
     * sunrise–sunset span.
     */
    public void set_week(ImageView iw, TextView tw, int i) {
        tw.setText(getFullDayNameLittle(mSettings.getString("day" + i, "")) + " ");
        Time now = new Time();
        now.setToNow();
        // Current time in minutes since midnight, in the same unit as the stored sunrise and
        // sunset values; for example, 22:30 gives 1350.
        int curr_time = now.hour*60+now.minute;
        // Without stored values, daylight runs from 240 (04:00) to 1260 (21:00), so 1350 counts as
        // night. The bounds themselves count as day.
        if (curr_time < mSettings.getInt("day" + i + "sunrise", 4*60) || curr_time > mSettings.getInt("day" + i + "sunset", 21*60)) {
            if (mSettings.getString("day" + i + "imgd", "").contains("d")) {
                // replace swaps every "d" in the icon name for "n", not only the first one.
                setImage(iw, (mSettings.getString("day" + i + "imgd", "").replace("d", "n")));
            } else {
                setImage(iw, mSettings.getString("day" + i + "imgd", ""));
            }
        } else
        setImage(iw, mSettings.getString("day" + i + "imgd", ""));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(getResources().getText(R.string.updateweather).toString());
        menu.add(getResources().getText(R.string.about).toString());
        menu.add(getResources().getText(R.string.preferences).toString());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // Each branch compares the clicked title with a string resource, so two items with the
        // same localized text would both match.
        if (item.getTitle().equals(getResources().getText(R.string.preferences).toString())) {
            Intent main = new Intent(getApplicationContext(),
                    MainActivity.class);
            main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(main);
        }
        if (item.getTitle().equals(getResources().getText(R.string.about).toString())) {
            Intent main = new Intent(getApplicationContext(),
                    about.class);
            main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(main);
        }
        if (item.getTitle().equals(getResources().getText(R.string.updateweather).toString())) {
            mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mSettings.edit();
            // Resets the stored "updated" time to 0 before asking the widget to refresh. Until new
            // data arrives, the panel's "updated" line shows local midnight of the epoch.
            editor.putLong("updated", 0);
            editor.commit();
            Toast.makeText(this, getResources().getText(R.string.tryupdate).toString(), Toast.LENGTH_SHORT).show();
            // Explicit broadcast to the widget class, carrying the receiver action and the extra
            // "com"="update". It is wrapped in a PendingIntent with request code 0 and sent at
            // once.
            Intent active = new Intent(this, widget.class);
            active.setAction(ACTION_WIDGET_RECEIVER);
            active.putExtra("com", "update");
            PendingIntent actionPendingIntent = PendingIntent.getBroadcast(this, 0, active, 0);
            try {
                actionPendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * On API 16 and up the panel fades out, its data changes, and it fades back in. Older versions
     * refill it at once.
     */
    public void load_weather() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            animate();
        } else {
            show_selected_day();
        }
    }

    /**
     * Posts change_data through runOnUiThread, so callers such as the Handler in animate need not
     * be on the UI thread to refill the panel.
     */
    private void show_selected_day() {
        runOnUiThread(change_data);
    }

    /**
     * Fills the detail panel for day_clicked. It must run on the UI thread, which
     * show_selected_day ensures.
     */
    public Runnable change_data = new Runnable() {
        public void run() {

            // Text views come in pairs for the four day parts: odd-numbered ones hold the label
            // and even-numbered ones hold the from–to temperature range.
            TextView tw_t7 = (TextView) findViewById(R.id.textView1_today2);
            TextView tw_t10 = (TextView) findViewById(R.id.textView1_today5);
            TextView header = (TextView) findViewById(R.id.textView2_today1);
            TextView header2 = (TextView) findViewById(R.id.textView2_today2);
            ImageView iw_fd1 = (ImageView) findViewById(R.id.iw_for_day_1);
            ImageView iw_fd2 = (ImageView) findViewById(R.id.iw_for_day_2);
            ImageView iw_fd3 = (ImageView) findViewById(R.id.iw_for_day_3);
            ImageView iw_fd4 = (ImageView) findViewById(R.id.iw_for_day_4);
            TextView tw_fd1 = (TextView) findViewById(R.id.tw_for_day_1);
            TextView tw_fd2 = (TextView) findViewById(R.id.tw_for_day_2);
            TextView tw_fd3 = (TextView) findViewById(R.id.tw_for_day_3);
            TextView tw_fd4 = (TextView) findViewById(R.id.tw_for_day_4);
            TextView tw_fd5 = (TextView) findViewById(R.id.tw_for_day_5);
            TextView tw_fd6 = (TextView) findViewById(R.id.tw_for_day_6);
            TextView tw_fd7 = (TextView) findViewById(R.id.tw_for_day_7);
            TextView tw_fd8 = (TextView) findViewById(R.id.tw_for_day_8);
            String hour;
            String minute;
            Time now = new Time();
            // "updated" is read as epoch milliseconds and split into local hour and minute for the
            // "updated" line.
            now.set(mSettings.getLong("updated", 0));
            // Pads hour and minute to two digits, so 9:05 is shown as "09:05".
            if (now.hour<10)
                hour="0" + String.valueOf(now.hour);
            else hour=String.valueOf(now.hour);
            if (now.minute<10)
                minute="0" + String.valueOf(now.minute);
            else minute=String.valueOf(now.minute);
            String today_weather_long = cont.getResources().getText(R.string.currentweather).toString() + " " + mSettings.getString("weath", "");
            // Lines over 26 characters have their last word moved onto a new line. The newline
            // goes before the last occurrence of that word only.
            if (today_weather_long.length() > 26)
                today_weather_long = new StringBuilder(today_weather_long).insert(today_weather_long.lastIndexOf(today_weather_long.split(" ")[today_weather_long.split(" ").length - 1]),
                        "\n").toString();

            // Day 0 shows current conditions from the top-level keys weath, wind_speed, wind_dir,
            // humidity and pressure. Sunrise and sunset are minutes since midnight, shown as
            // HH:MM; 390 becomes 06:30, and the default 240 becomes 04:00.
            tw_t7.setText(cont.getResources().getText(R.string.current_city).toString() + " " + mSettings.getString("city", "") +
                    "\n" + today_weather_long + "\n" + cont.getResources().getText(R.string.wind_speed).toString() + " " + mSettings.getString("wind_speed", "") + " "
                    + cont.getResources().getText(R.string.ms) + " " + mSettings.getString("wind_dir", "") + "\n"
                    + cont.getResources().getText(R.string.humidity).toString() + " " + mSettings.getString("humidity", "")+ " %\n"
                    + cont.getResources().getText(R.string.pressure).toString() + " " + mSettings.getString("pressure", "") + " " + cont.getResources().getText(R.string.mm) +
                            "\n"
                    + cont.getResources().getText(R.string.sunrise).toString() + ": "+String.format("%02d", mSettings.getInt("day"+day_clicked+"sunrise", 240)/60)  + ":"+String.format("%02d", mSettings.getInt("day"+day_clicked+"sunrise", 240)%60)  + "  "
                    + cont.getResources().getText(R.string.sunset).toString() + ": "+String.format("%02d", mSettings.getInt("day"+day_clicked+"sunset", 21*60)/60)  + ":"+String.format("%02d", mSettings.getInt("day"+day_clicked+"sunset", 21*60)%60)
            );

            // getFullDayNameLong returns "<word> dd.mm.yyyy", split here into two headers. The
            // space added before the split, kept by the -1 limit, gives both headers an empty
            // text while no date is stored for the day.
            header.setText((getFullDayNameLong(mSettings.getString("day" + day_clicked, ""), cont, day_clicked) + " ").split(" ", -1)[0]);
            // The part after the first space becomes the second header; a label with a space of
            // its own would shift both halves.
            header2.setText((getFullDayNameLong(mSettings.getString("day" + day_clicked, ""), cont, day_clicked) + " ").split(" ", -1)[1]);
            // For later days the whole text is replaced by that day's forecast keys ("short",
            // "windspeed", "winddir", "humidity", "pressure"), so the current-conditions text set
            // just above is only kept for day 0.
            if (day_clicked > 0)
                tw_t7.setText(cont.getResources().getText(R.string.current_city).toString() + " " + mSettings.getString("city", "") +
                        "\n" + cont.getResources().getText(R.string.currentweather).toString() + " " + mSettings.getString("day"+day_clicked+"short", "") +"\n"+
                        cont.getResources().getText(R.string.wind_speed).toString() + " " + mSettings.getString("day"+day_clicked+"windspeed", "")
                        + " " + cont.getResources().getText(R.string.ms) + " " + mSettings.getString("day"+day_clicked+"winddir", "") + "\n"
                        + cont.getResources().getText(R.string.humidity).toString() + " " + mSettings.getString("day"+day_clicked+"humidity", "") + " %\n"
                        + cont.getResources().getText(R.string.pressure).toString() + " " + mSettings.getString("day"+day_clicked+"pressure", "") + " " + cont.getResources().getText(R.string.mm) +
                        "\n" + cont.getResources().getText(R.string.sunrise).toString() + ": "+String.format("%02d", mSettings.getInt("day"+day_clicked+"sunrise", 240)/60)  + ":"+String.format("%02d", mSettings.getInt("day"+day_clicked+"sunrise", 240)%60)  + "  "
                        + cont.getResources().getText(R.string.sunset).toString() + ": "+String.format("%02d", mSettings.getInt("day"+day_clicked+"sunset", 21*60)/60)  + ":"+String.format("%02d", mSettings.getInt("day"+day_clicked+"sunset", 21*60)%60)
                );
            // The four day-part icons use the m, d, e and n suffixes, in the same order as the
            // morning, afternoon, evening and night labels.
            setImage(iw_fd1, (mSettings.getString("day" + day_clicked + "imgm", "")));
            setImage(iw_fd2, (mSettings.getString("day" + day_clicked + "imgd", "")));
            setImage(iw_fd3, (mSettings.getString("day" + day_clicked + "imge", "")));
            setImage(iw_fd4, (mSettings.getString("day" + day_clicked + "imgn", "")));
            tw_fd1.setText(cont.getResources().getText(R.string.morning).toString());
            tw_fd3.setText(cont.getResources().getText(R.string.in_the_afternoon).toString());
            tw_fd5.setText(cont.getResources().getText(R.string.evening).toString());
            tw_fd7.setText(cont.getResources().getText(R.string.at_night).toString());
            // Fahrenheit branch: 12.5 °C gives 54.5, which Math.round makes 55 ℉, and -5 gives 23.
            // A value not stored yet stays empty, as in the Celsius branch.
            if (mSettings.getInt("units", 0) == 1) {
                tw_fd2.setText(cont.getResources().getText(R.string.from).toString() + " "
                        + widget.to_fahrenheit(mSettings.getString("day" + day_clicked + "mfrom", "")) + "℉ "
                        + cont.getResources().getText(R.string.to).toString() + " "
                        + widget.to_fahrenheit(mSettings.getString("day" + day_clicked + "mto", "")) + "℉");
                tw_fd4.setText(cont.getResources().getText(R.string.from).toString() + " "
                        + widget.to_fahrenheit(mSettings.getString("day" + day_clicked + "dfrom", "")) + "℉ "
                        + cont.getResources().getText(R.string.to).toString() + " "
                        + widget.to_fahrenheit(mSettings.getString("day" + day_clicked + "dto", "")) + "℉");
                tw_fd6.setText(cont.getResources().getText(R.string.from).toString() + " "
                        + widget.to_fahrenheit(mSettings.getString("day" + day_clicked + "efrom", "")) + "℉ "
                        + cont.getResources().getText(R.string.to).toString() + " "
                        + widget.to_fahrenheit(mSettings.getString("day" + day_clicked + "eto", "")) + "℉");
                tw_fd8.setText(cont.getResources().getText(R.string.from).toString() + " "
                        + widget.to_fahrenheit(mSettings.getString("day" + day_clicked + "nfrom", "")) + "℉ "
                        + cont.getResources().getText(R.string.to).toString() + " "
                        + widget.to_fahrenheit(mSettings.getString("day" + day_clicked + "nto", "")) + "℉");
            }
            // Units 0 shows the stored values with a bare degree sign. Units 1 converts them, and
            // any other value leaves the range views unchanged.
            if (mSettings.getInt("units", 0) == 0) {
                tw_fd2.setText(cont.getResources().getText(R.string.from).toString() + " "
                        + mSettings.getString("day" + day_clicked + "mfrom", "") + "° "
                        + cont.getResources().getText(R.string.to).toString() + " "
                        + mSettings.getString("day" + day_clicked + "mto", "") + "°");
                tw_fd4.setText(cont.getResources().getText(R.string.from).toString() + " "
                        + mSettings.getString("day" + day_clicked + "dfrom", "") + "° "
                        + cont.getResources().getText(R.string.to).toString() + " "
                        + mSettings.getString("day" + day_clicked + "dto", "") + "°");
                tw_fd6.setText(cont.getResources().getText(R.string.from).toString() + " "
                        + mSettings.getString("day" + day_clicked + "efrom", "") + "° "
                        + cont.getResources().getText(R.string.to).toString() + " "
                        + mSettings.getString("day" + day_clicked + "eto", "") + "°");
                tw_fd8.setText(cont.getResources().getText(R.string.from).toString() + " "
                        + mSettings.getString("day" + day_clicked + "nfrom", "") + "° "
                        + cont.getResources().getText(R.string.to).toString() + " "
                        + mSettings.getString("day" + day_clicked + "nto", "") + "°");
            }
            // Shows the time of the last stored update, as padded above.
            tw_t10.setText(cont.getResources().getText(R.string.updated).toString() +
                    " " + hour + ":" + minute);
        }

    };

    /**
     * Expects a date as year-month-day with "-" separators and returns the locale's abbreviated
     * weekday followed by a dot. An empty string is returned unchanged, and a non-numeric part
     * throws NumberFormatException.
     */
    public static String getFullDayNameLittle(String date) {
        if (!"".equals(date)) {
            int year = Integer.valueOf(date.substring(0, date.indexOf("-")));
            int month = Integer.valueOf(date.substring(date.indexOf("-") + 1, date.lastIndexOf("-")));
            int day = Integer.valueOf(date.substring(date.lastIndexOf("-") + 1, date.length()));
            Calendar c = Calendar.getInstance();
            // Calendar months start at 0, so the stored month is reduced by 1.
            c.set(year, month - 1, day, 0, 0, 0);
            date = String.format("%ta", c) + ".";
        }
        return date;
    }

    /**
     * Same parsing as getFullDayNameLittle. day_pos 0 gets the "today" string, and later days get
     * the full weekday in the default locale. The date is rebuilt as day.month.year from the
     * original substrings, so any zero padding is kept as stored.
     */
    public static String getFullDayNameLong(String date, Context cont,
                                            int day_pos) {
        if (!"".equals(date)) {
            int year = Integer.valueOf(date.substring(0, date.indexOf("-")));
            int month = Integer.valueOf(date.substring(date.indexOf("-") + 1, date.lastIndexOf("-")));
            int day = Integer.valueOf(date.substring(date.lastIndexOf("-") + 1, date.length()));
            Calendar c = Calendar.getInstance();
            c.set(year, month - 1, day, 0, 0, 0);
            if (day_pos == 0)
                date = cont.getResources().getText(R.string.today) + " "
                        + date.substring(date.lastIndexOf("-")+1, date.length()) + "." + date.substring(date.indexOf("-")+1, date.lastIndexOf("-"))
                        + "." + date.substring(0, date.indexOf("-"));
            else
                date = String.format("%tA", c) + " "
                        + date.substring(date.lastIndexOf("-")+1, date.length()) + "." + date.substring(date.indexOf("-")+1, date.lastIndexOf("-"))
                        + "." + date.substring(0, date.indexOf("-"));
        }
        return date;
    }

    /**
     * Maps a stored icon code to a file name and loads it into the view. "ovc_+sn" first becomes
     * "ovc_-sn", and then every "-" becomes "minus_", giving "ovc_minus_sn"; "ovc_+ra" loads
     * "ovc_ra", and other "+" codes keep their "+".
     */
    public static void setImage(ImageView imageView, String Picture) {
        if (Picture.equals("ovc_+sn"))
            Picture = "ovc_-sn";
        if(Picture.contains("-"))
            Picture = Picture.replace("-","minus_");
        if (Picture.equals("ovc_+ra"))
            imageView.setImageBitmap(getbmp("ovc_ra"));
        else
            imageView.setImageBitmap(getbmp(Picture));
    }

    /**
     * Loads <external storage>/Android/data/<package>/<skin>/<name>.png, with skin defaulting to
     * "standart". BitmapFactory.decodeFile returns null for a missing or unreadable file, which
     * leaves the ImageView empty.
     */
    public static Bitmap getbmp(String name) {
        SharedPreferences mSettings = cont.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        File root = Environment.getExternalStorageDirectory();
        File file = new File(root.getAbsolutePath() + "/Android/data/" + cont.getPackageName() + "/" + mSettings.getString("skin", "standart") + "/" + name + ".png");
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    @Override
    protected void onPause() {
        super.onPause();
        WallpaperManager myWallpaperManager = WallpaperManager
                .getInstance(getApplicationContext());
        Drawable wallpaperDrawable = myWallpaperManager.getDrawable();
        if (wallpaperDrawable instanceof BitmapDrawable)
            this.bmp = ((BitmapDrawable) wallpaperDrawable).getBitmap();
        finish();
    }

    /**
     * Gives the selected cell a light grey tint at alpha 80 of 255, about 31 %, and makes every
     * other cell fully transparent. It then reloads the panel, except on the first call, which
     * start1 skips because onCreate has already filled the panel.
     */
    public void set_ll_color() {
        LinearLayout ll1 = (LinearLayout) findViewById(R.id.firstdayll);
        LinearLayout ll2 = (LinearLayout) findViewById(R.id.seconddayll);
        LinearLayout ll3 = (LinearLayout) findViewById(R.id.thirddayll);
        LinearLayout ll4 = (LinearLayout) findViewById(R.id.forthdayll);
        LinearLayout ll5 = (LinearLayout) findViewById(R.id.fifthdayll);
        LinearLayout ll6 = (LinearLayout) findViewById(R.id.sixdayll);
        if (day_clicked == 0)
            ll1.setBackgroundColor(Color.argb(80, 235, 235, 235));
        else
            ll1.setBackgroundColor(Color.argb(0, 0, 0, 0));
        if (day_clicked == 1)
            ll2.setBackgroundColor(Color.argb(80, 235, 235, 235));
        else
            ll2.setBackgroundColor(Color.argb(0, 0, 0, 0));
        if (day_clicked == 2)
            ll3.setBackgroundColor(Color.argb(80, 235, 235, 235));
        else
            ll3.setBackgroundColor(Color.argb(0, 0, 0, 0));
        if (day_clicked == 3)
            ll4.setBackgroundColor(Color.argb(80, 235, 235, 235));
        else
            ll4.setBackgroundColor(Color.argb(0, 0, 0, 0));
        if (day_clicked == 4)
            ll5.setBackgroundColor(Color.argb(80, 235, 235, 235));
        else
            ll5.setBackgroundColor(Color.argb(0, 0, 0, 0));
        if (day_clicked == 5)
            ll6.setBackgroundColor(Color.argb(80, 235, 235, 235));
        else
            ll6.setBackgroundColor(Color.argb(0, 0, 0, 0));
        if (!start1)
            load_weather();
        else
            start1 = false;
    }

    /**
     * clearAnimation cancels a fade still running from an earlier tap before the new one starts.
     */
    public void animate() {
        moveevent_layout.clearAnimation();
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setInterpolator(new DecelerateInterpolator());
        fadeOut.setDuration(300);
        fadeOut.setStartOffset(0);
        fadeOut.setAnimationListener(new AlphaAnimation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                // The data swap is delayed 300 ms, matching the fade-out length, so new text
                // appears roughly when the panel is invisible.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        show_selected_day();
                    }
                }, 300);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // Attaches a 300 ms fade-in to the panel after the fade-out ends, bringing the
            // refilled content back into view.
            @Override
            public void onAnimationEnd(Animation animation) {
                AlphaAnimation fadeIn = new AlphaAnimation( 0.0f, 1.0f);
                fadeIn.setInterpolator(new AccelerateInterpolator());
                fadeIn.setDuration(300);
                fadeIn.setStartOffset(0);
                moveevent_layout.setAnimation(fadeIn);
            }
        });
        moveevent_layout.startAnimation(fadeOut);
    }
}
