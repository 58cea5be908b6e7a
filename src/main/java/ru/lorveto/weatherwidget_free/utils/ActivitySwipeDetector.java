/*
 * Turns a touch gesture on a view into a swipe direction and, for horizontal swipes, moves the
 * all_weather screen's selected day forward or back. onTouch records the press point on
 * ACTION_DOWN and compares it with the release point on ACTION_UP. Horizontal travel of more than
 * MIN_DISTANCE pixels picks a swipe callback. The day index day_clicked lives on the shared
 * all_weather object, and each change is followed by load_weather and then set_ll_color.
 */
package ru.lorveto.weatherwidget_free.utils;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import ru.lorveto.weatherwidget_free.all_weather;

public class ActivitySwipeDetector implements View.OnTouchListener {
 
    static final String logTag = "ActivitySwipeDetector";
    private Activity activity;
    /**
     * Distance in raw pixels, as reported by MotionEvent.getX, so the threshold does not scale
     * with screen density.
     */
    static final int MIN_DISTANCE = 50;
    private float downX, downY, upX, upY;
    public all_weather weekScreen;
    public ActivitySwipeDetector(Activity activity, all_weather weekScreen){
        this.activity = activity;
        this.weekScreen = weekScreen;
    }
 
    public void onRightToLeftSwipe(){
        Log.i(logTag, "RightToLeftSwipe!");
        // Keeps day_clicked within 0..5: a right-to-left swipe while day 5 is shown changes
        // nothing.
        if(weekScreen.day_clicked<5){
        weekScreen.day_clicked++;
        weekScreen.load_weather();
       
        weekScreen.set_ll_color();
        }
    }
 
    public void onLeftToRightSwipe(){
        Log.i(logTag, "LeftToRightSwipe!");
        if(weekScreen.day_clicked>0){
            weekScreen.day_clicked--;
            weekScreen.load_weather();
            weekScreen.set_ll_color();
            }
    }
 
    public void onTopToBottomSwipe(){
        Log.i(logTag, "onTopToBottomSwipe!");
    }
 
    public void onBottomToTopSwipe(){
        Log.i(logTag, "onBottomToTopSwipe!");
    }
 
    public boolean onTouch(View v, MotionEvent event) {
        switch(event.getAction()){
            // Returning true here claims the gesture, which is what lets the matching ACTION_UP
            // reach this listener.
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                return true;                
                
            }
            case MotionEvent.ACTION_UP: {
                upX = event.getX();
                upY = event.getY();
 
                // Press minus release, so a finger moving left gives a positive value: down at 300
                // and up at 200 gives 100, more than 50, so it is a right-to-left swipe.
                float deltaX = downX - upX;
                float deltaY = downY - upY;
 
                // swipe horizontal?
                if(Math.abs(deltaX) > MIN_DISTANCE){
                    // left or right
                    if(deltaX < 0) { this.onLeftToRightSwipe(); return true; }
                    if(deltaX > 0) { this.onRightToLeftSwipe(); return true; }
                }
                else {
                    Log.i(logTag, "Swipe was only " + Math.abs(deltaX) + " long, need at least " + MIN_DISTANCE);
                    return false; // We don't consume the event
                }
 
                // swipe vertical?
                if(Math.abs(deltaY) > MIN_DISTANCE){
                    // top or down
                    if(deltaY < 0) { this.onTopToBottomSwipe(); return true; }
                    if(deltaY > 0) { this.onBottomToTopSwipe(); return true; }
                }
                else {
                    Log.i(logTag, "Swipe was only " + Math.abs(deltaX) + " long, need at least " + MIN_DISTANCE);
                    return false; // We don't consume the event
                }
 
                return true;
            }
        }
        // Other actions, such as ACTION_MOVE, are not consumed.
        return false;
    }
 
}
