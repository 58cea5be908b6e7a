/*
 * Edits the widget's background gradient: an ordered list of colours and one of four directions,
 * kept in "weatherset" under gradient_colors and gradient_degree. Colours are stored as one string
 * of signed int values joined by ';', falling back to black then white when nothing is saved.
 * init_colors parses that string into swatch entries in prefs, refills the list and redraws a
 * preview through widget.make_background, and every edit commits the string before calling
 * init_colors. Tapping a colour opens setup_color to delete or move it, and only the submit button
 * sends the update broadcast before the screen closes.
 */
package ru.lorveto.weatherwidget_free;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import classes.ListAdapter;
import classes.textimage;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserFactory;

import ru.lorveto.weatherwidget_free.utils.HSVColorPickerDialog;
import ru.lorveto.weatherwidget_free.utils.HSVColorPickerDialog.OnColorSelectedListener;

public class gradient_settings extends Activity {


	
	
    public static String tag = "MainActivity";
	public static final String APP_PREFERENCES = "weatherset";
    public static String ACTION_WIDGET_RECEIVER = "ActionReceiverWidget";
    public static String ACTION_WIDGET_UPDATE = "ACTION_WIDGET_UPDATE";
	ArrayAdapter<String> adapter3;

	 ListAdapter adapter4;
	 ListAdapter adapter5;
	 ListAdapter adapter_prefs;
	final ArrayList<String> countries = new ArrayList<String>();
	
	XmlPullParserFactory factory;

	ProgressDialog dialog;
	SharedPreferences mSettings;
    SharedPreferences.Editor editor;	
	String curr_id = "";
	String curr_ip = null;
    /**
     * Mirrors the stored colour string in the same order; each entry's text is the original number
     * string, so setup_color can rebuild the stored value by joining the texts with ';'.
     */
    public ArrayList<textimage> prefs = new ArrayList<textimage>();
	
	
	 Context cont = null;
	String def_value;

	

	
	/** Called when the activity is first created. */
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		
		setContentView(R.layout.gradient_settings);
		mSettings = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
		editor = mSettings.edit();  
		
		// The picker and toast below use the activity as their context.
		cont = this;
	    
	    // Default list: black to white as signed ints, "-16777216;-1".
	    def_value = String.valueOf(Color.BLACK) + ";" + String.valueOf(Color.WHITE);
	    
	    init_colors();
	    
	    
		
	    ListView lw_pref = (ListView)findViewById(R.id.gradient_colors);
	    
	    

		lw_pref.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {

				setup_color(pos);
			}
		});
		
		
		// The four labels line up with spinner indexes 0 to 3, and that index is what gets stored
		// as gradient_degree.
		String[] array_spinner = new String[4];
        array_spinner[0] = getResources().getText(R.string.gradient_0).toString();
        array_spinner[1] = getResources().getText(R.string.gradient_45).toString();
        array_spinner[2] = getResources().getText(R.string.gradient_90).toString();
        array_spinner[3] = getResources().getText(R.string.gradient_135).toString();
        
        Spinner s = (Spinner) findViewById(R.id.gradient_direction);
        
        ArrayAdapter adapter = new ArrayAdapter(this,
            android.R.layout.simple_spinner_item, array_spinner);
        s.setAdapter(adapter); 
        
        s.setSelection(mSettings.getInt("gradient_degree",0));
        
        s.setOnItemSelectedListener( new OnItemSelectedListener(){                    

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
	
				// Only the preview is redrawn here; the widget itself is not told until submit is
				// pressed.
				editor.putInt("gradient_degree",  arg2); 
                editor.commit();
                init_colors();
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
        });
        
        

        
        final Button gradient_settings_button = (Button)findViewById(R.id.add_color);
        gradient_settings_button.setOnClickListener(new View.OnClickListener() {
	       public void onClick(View v) {
	        	
					
					final HSVColorPickerDialog cpd = new HSVColorPickerDialog(cont, Color.WHITE,  
						    new OnColorSelectedListener() {
						        public void colorSelected(Integer color) {
						        	// Appends the picked colour to the end of the list, so with
						        	// nothing saved yet the result is "-16777216;-1;" followed by
						        	// the new value. The picker always starts at white.
						        	editor.putString("gradient_colors",  mSettings.getString("gradient_colors", def_value) + ";"  + color); 
					                editor.commit();
					                init_colors();

									
						        }
						    });
					
					cpd.setTitle(cont.getResources().getText(R.string.pick_color ));    
					cpd.show();    
       	
	       }
	    });
        
        Button submit_gradient = (Button)findViewById(R.id.submit_gradient);
        submit_gradient.setOnClickListener(new View.OnClickListener() {
     	       public void onClick(View v) {
     	    	  // Sends the widget update before closing, so all the changes made on this screen
     	    	  // reach the widget at once.
     	    	  perfom_update(); 
     	    	  finish();
     	       }
     	    });
	}
    
    /**
     * Sends the same broadcast as appereance_prefs.update_widget: action ACTION_WIDGET_UPDATE,
     * extra com=update, request code 0, with a CanceledException ignored.
     */
    public void perfom_update(){
    	 final Intent active = new Intent(this, widget.class); 
		 active.setAction(ACTION_WIDGET_UPDATE);
		 active.putExtra("com", "update");
		 PendingIntent actionPendingIntent = PendingIntent.getBroadcast(this, 0,
		            active,  0);
		 try {
			actionPendingIntent.send();
		} catch (CanceledException e) {
		}
    }
    
    public void init_colors(){
    	ListView lw_pref = (ListView)findViewById(R.id.gradient_colors);
	    // Clears the list before refilling it, so prefs holds exactly the stored entries; a new
	    // adapter is then built over it and set on the list.
	    prefs.clear();
	    adapter_prefs = new ListAdapter(this, R.layout.spinner_layout_custom, prefs);  
	        // Each ';'-separated entry goes through Integer.parseInt and is drawn into a 10x10
	        // swatch, and the entry's text keeps the unparsed string.
	        for(int i = 0; i <mSettings.getString("gradient_colors", def_value).split(";").length; i++) {
	        		Bitmap btmText = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_4444);
	        	    Canvas cnvText = new Canvas(btmText); 
	        		cnvText.drawColor(Integer.parseInt(mSettings.getString("gradient_colors", def_value).split(";")[i]));
	        		prefs.add(i, new textimage(btmText, mSettings.getString("gradient_colors", def_value).split(";")[i]));       		    		
	        }
	        lw_pref.setAdapter(adapter_prefs);
	        
	        
	        ImageView preview = (ImageView)findViewById(R.id.gradient_preview);
	    		
	        // The preview is drawn at 550x240 from the settings just committed, so it reflects the
	        // latest colours and direction.
	        preview.setImageBitmap(  widget.make_background(mSettings, 550, 240));
    }
		
	@Override
	protected void onPause(){
		super.onPause();
	}
    
	public void setup_color( final int pos){
			
		final Dialog popUp = new Dialog(this);
		popUp.setContentView(R.layout.gradient_control);
		popUp.setTitle(getResources().getText(R.string.gradient_control_title));
		popUp.show();
		// With cancelling turned off, the dialog closes only through its own buttons.
		popUp.setCancelable(false);
		
		Button gradient_cancel = (Button)popUp.findViewById(R.id.gradient_cancel);
		gradient_cancel.setOnClickListener(new View.OnClickListener() {
		 public void onClick(View v) {
			 popUp.cancel();
		  }
		});
		
		Button gradient_delete = (Button)popUp.findViewById(R.id.gradient_delete);
		gradient_delete.setOnClickListener(new View.OnClickListener() {
		 public void onClick(View v) {
			 // Keeps at least two colours. When exactly two remain, a message is shown and the
			 // dialog stays open.
			 if(prefs.size()==2) 
				 Toast.makeText(cont
						 ,cont.getText(R.string.del_color_error).toString(), Toast.LENGTH_LONG).show();
			 else{
				 // Removes the entry and rejoins the rest; for example, deleting position 1 from
				 // [a, b, c] stores "a;c".
				 prefs.remove(pos); 
				 String colors = prefs.get(0).text;
				 for(int i = 1; i <prefs.size(); i++) {
					 colors = colors + ";" + prefs.get(i).text;
				 }
				 	editor.putString("gradient_colors",  colors); 
	                editor.commit();
	                init_colors();
	                popUp.cancel();
			 }
		  }
		});
		
		
		Button gradient_up = (Button)popUp.findViewById(R.id.gradient_up);
		gradient_up.setOnClickListener(new View.OnClickListener() {
		 public void onClick(View v) {
			 // The first colour cannot move up, so the dialog just closes without any change.
			 if(pos <= 0) popUp.cancel(); else{
				 textimage temp;
				 temp = prefs.get(pos - 1);
				 // Swaps the entry with the one above it; for example, position 2 in [a, b, c]
				 // gives [a, c, b], which is stored as "a;c;b".
				 prefs.set(pos - 1, prefs.get(pos));
				 prefs.set(pos, temp);
				 	String colors = prefs.get(0).text;
					 for(int i = 1; i < prefs.size(); i++) {
						 colors = colors + ";" + prefs.get(i).text;
					 }
					 editor.putString("gradient_colors",  colors); 
		             editor.commit();
		             init_colors();
		             popUp.cancel();
			 }
		  }
		});
		
		Button gradient_down = (Button)popUp.findViewById(R.id.gradient_down);
		gradient_down.setOnClickListener(new View.OnClickListener() {
		 public void onClick(View v) {
		
			 // The last colour cannot move down, so the dialog just closes; otherwise the entry
			 // swaps with the one below it and the list is stored the same way.
			 if(pos >= prefs.size() - 1) popUp.cancel(); else{
				 textimage temp;
				 temp = prefs.get(pos+1);
				 prefs.set(pos + 1, prefs.get(pos));
				 prefs.set(pos, temp);
				 	String colors = prefs.get(0).text;
					 for(int i = 1; i < prefs.size(); i++) {
						 colors = colors + ";" + prefs.get(i).text;
					 }
					 editor.putString("gradient_colors",  colors); 
		             editor.commit();
		             init_colors();
		             popUp.cancel();
			 }
		  }
		});
		

	}
	

	
 
}
