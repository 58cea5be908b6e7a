/*
 * Shows the appearance settings screen and writes each change straight into the shared
 * "weatherset" preferences, then asks the widget to redraw. onCreate reads the current values to
 * set up checkboxes, seek bars, the skin spinner and two colour swatches, then attaches listeners
 * that each commit one key and call update_widget. Skins come from the subfolders of the app's
 * external data directory, with previews loaded through getbmp. While the gradient option is on,
 * the plain colour block is hidden and a button opens gradient_settings instead; while it is off,
 * the reverse holds.
 */
package ru.lorveto.weatherwidget_free;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;

import classes.ListAdapter;
import classes.textimage;

import java.io.File;
import java.util.ArrayList;

import ru.lorveto.weatherwidget_free.utils.HSVColorPickerDialog;
import ru.lorveto.weatherwidget_free.utils.HSVColorPickerDialog.OnColorSelectedListener;

public class appereance_prefs extends Activity {
	
	
	    public static String tag = "appereance_prefs";
		public static final String APP_PREFERENCES = "weatherset";
		public static String ACTION_WIDGET_UPDATE = "ACTION_WIDGET_UPDATE";
		ListAdapter adapter5;
		/**
		 * Created once in onCreate and shared by every listener below; each listener commits
		 * before calling update_widget, so the new value is already stored when the update request
		 * goes out.
		 */
		SharedPreferences.Editor editor;
		SharedPreferences mSettings;
		
		boolean rus = false;
		public ArrayList<textimage> skins = new ArrayList<textimage>();	
		
		
		protected int _color = Color.GREEN;
		

		/** Called when the activity is first created. */
		@Override
		public void onCreate(Bundle icicle) {
			super.onCreate(icicle);

			setContentView(R.layout.appereance_pref);

			
			mSettings = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
			editor = mSettings.edit();
            
			// Built over the skins list: spinner_layout_custom draws the closed spinner and
			// spinner_layout draws the drop-down rows.
			adapter5 = new ListAdapter(this, R.layout.spinner_layout_custom, skins);
			adapter5.setDropDownViewResource(R.layout.spinner_layout);

			
			
	        Spinner s5 = (Spinner) findViewById(R.id.Spinner02);
	        
	        
	        // The same root and path that getbmp uses, so each folder listed here is the folder
	        // its preview image is read from.
	        File root = Environment.getExternalStorageDirectory();       
	        File dir = new File(root.getAbsolutePath() + "/Android/data/" + getPackageName());
            ArrayList<String> skins_strings = new ArrayList<String>();
			// Every subdirectory of the app's external data folder is offered as a skin, named by
			// the directory and previewed by its bkn_d.png. skins and skins_strings are appended
			// together, so an index in one matches the same index in the other. While the folder
			// does not exist yet, or external storage is unavailable, there are no skins to list.
			for(int i=0;dir.listFiles()!=null&&i<dir.listFiles().length;i++){
				if(dir.listFiles()[i].isDirectory()){
					skins.add(new textimage(getbmp("bkn_d",dir.listFiles()[i].getName()), dir.listFiles()[i].getName() ));
					skins_strings.add(dir.listFiles()[i].getName());
				}
			}			
			
		    s5.setAdapter(adapter5);
		    
		    // The spinner position is the saved skin's index in skins_strings, which works because
		    // that list runs parallel to skins; "standart" is the name assumed when nothing is
		    // saved.
		    s5.setSelection(skins_strings.indexOf( mSettings.getString("skin", "standart")));		    
		    
			

	        
	        
	        CheckBox font_checkbox = (CheckBox)findViewById(R.id.checkBox_font);
	        if(mSettings.getBoolean("medium_font", false)) font_checkbox.setChecked(true);
	        font_checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					 
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
				  boolean isChecked) {
					editor.putBoolean("medium_font",  isChecked);
				    editor.commit();
				    update_widget();
				}
			});
	        
	            CheckBox checkBox_icons = (CheckBox)findViewById(R.id.checkBox_icons);
		        if(mSettings.getBoolean("text_icons", false)) checkBox_icons.setChecked(true);
		        checkBox_icons.setOnCheckedChangeListener(new OnCheckedChangeListener() {
		 
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
					  boolean isChecked) {
						editor.putBoolean("text_icons",  isChecked);
					    editor.commit();
					    update_widget();
					}
				});
	        
		        CheckBox no_shadows_check = (CheckBox)findViewById(R.id.no_shadows_check);
		        if(mSettings.getBoolean("no_shadows", false)) no_shadows_check.setChecked(true);
		        no_shadows_check.setOnCheckedChangeListener(new OnCheckedChangeListener() {
		 
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
					  boolean isChecked) {
						editor.putBoolean("no_shadows",  isChecked);
					    editor.commit();
					    update_widget();
					}
				});
		        
		        
		        final Button gradient_settings_button = (Button)findViewById(R.id.gradient_settings_button);
		        gradient_settings_button.setOnClickListener(new View.OnClickListener() {
			       public void onClick(View v) {
			        	Intent main = new Intent(getApplicationContext(), gradient_settings.class);
			            main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    startActivity(main);  
			       }
			    });
		        
		        final LinearLayout color_block = (LinearLayout)findViewById(R.id.color_block);
		        CheckBox use_gradient = (CheckBox)findViewById(R.id.use_gradient);
		        Log.v("ff",String.valueOf(mSettings.getBoolean("use_gradient", false)));
		        use_gradient.setChecked(mSettings.getBoolean("use_gradient", false));
		        // Sets the starting visibility the same way the listener below does, so the screen
		        // matches the stored flag as soon as it opens.
		        if(mSettings.getBoolean("use_gradient", false)) {
		        	gradient_settings_button.setVisibility(View.VISIBLE);
		        	color_block.setVisibility(View.GONE);
		        }else {
		        	gradient_settings_button.setVisibility(View.GONE);
		        	color_block.setVisibility(View.VISIBLE);		        	
		        }
		        use_gradient.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			 
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
					  boolean isChecked) {
						editor.putBoolean("use_gradient",  isChecked);
					    editor.commit();
					    update_widget();
					    if(isChecked) {
					    	gradient_settings_button.setVisibility(View.VISIBLE);
					    	color_block.setVisibility(View.GONE);
					    }else {
					    	gradient_settings_button.setVisibility(View.GONE);
					    	color_block.setVisibility(View.VISIBLE);		        	
					    }
					}
				});
		        
		  
		        CheckBox checkBox_splitters = (CheckBox)findViewById(R.id.checkBox_splitters);
		        // Unlike the other flags, splitters counts as on when the key has never been
		        // saved.
		        if(mSettings.getBoolean("splitters", true)) checkBox_splitters.setChecked(true);
		        checkBox_splitters.setOnCheckedChangeListener(new OnCheckedChangeListener() {
		 
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
					  boolean isChecked) {
						editor.putBoolean("splitters",  isChecked);
					    editor.commit();
					    update_widget();
					}
				});
	        
	        
	        SeekBar sb =(SeekBar)findViewById(R.id.seekBar1);
	        // Opacity is stored as the raw bar position, with 10 used when nothing is saved.
	        sb.setProgress(  mSettings.getInt("opacity", 10));
	        
	        SeekBar sb3 =(SeekBar)findViewById(R.id.SeekBar3);
		        // Stored sizes are 20 above the bar position: the default text_size of 35 shows as
		        // position 15, and dragging the bar to 0 stores 20. The clock size bar below uses
		        // the same offset with a default of 40.
		        sb3.setProgress( mSettings.getInt("text_size",35)- 20);
		        
		    SeekBar sb4 =(SeekBar)findViewById(R.id.SeekBar4);
		   	    sb4.setProgress( mSettings.getInt("clock_size",40)- 20);    
			        
			    
			    s5.setOnItemSelectedListener( new OnItemSelectedListener(){

					@Override
					public void onItemSelected(AdapterView<?> arg0, View v,
							int position, long arg3) {
						
					        // The position indexes skins, so the stored value is the skin's
					        // directory name, the same name getbmp later uses to build the path.
					        editor.putString("skin", skins.get(position).text); 
					        editor.commit();
					        update_widget();
						
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						
					}

					
			    });
			    
			    
			    sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
						
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}

					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						
                        // Commits and sends an update on every progress step, not only when the
                        // drag ends.
                        editor.putInt("opacity",  progress); 
                        editor.commit();
                        
                        update_widget();

						
					}
				});
			    
			    
			    sb3.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}

					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						
                        // Adds back the 20 that was subtracted when the bar was set, keeping the
                        // stored value in the same units as the default.
                        editor.putInt("text_size",  progress +20); 
                        editor.commit();
                        
                        update_widget();

						
					}
				});  	
			    
			    
			    
			    
			    sb4.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}

					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						
                        editor.putInt("clock_size",  progress +20); 
                        editor.commit();
                        
                        update_widget();

						
					}
				});
			    
			    // Paints both swatches from the stored colours, using the same defaults (white
			    // text, gray background) that the pickers below start from.
			    set_iw_color(R.id.imageView1_ap,mSettings.getInt("text_color",Color.WHITE));	
			    set_iw_color(R.id.imageView1_ap2,mSettings.getInt("back_color",Color.GRAY));
			    
		        Button b1 = (Button) findViewById(R.id.button1_ap);
				Button b2 = (Button) findViewById(R.id.button1_ap2);
				b1.setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								
					
									// The picker opens at the stored colour. On selection the
									// colour is committed, the widget is told to redraw, and the
									// swatch is repainted from the value read back out of
									// preferences.
									final HSVColorPickerDialog cpd = new HSVColorPickerDialog(appereance_prefs.this, mSettings.getInt("text_color",Color.WHITE),  
										    new OnColorSelectedListener() {
										        public void colorSelected(Integer color) {
										            editor.putInt("text_color",  color); 
								                    editor.commit();
								                    update_widget();
								                    set_iw_color(R.id.imageView1_ap,mSettings.getInt("text_color",Color.WHITE));
													
										        }
										    });
									
									cpd.setTitle( appereance_prefs.this.getResources().getText(R.string.pick_color ));    
									cpd.show();    
								

								
							}
						}
					);
				
				b2.setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								
						
									final HSVColorPickerDialog cpd = new HSVColorPickerDialog(appereance_prefs.this, mSettings.getInt("back_color",Color.GRAY) ,  
									    new OnColorSelectedListener() {
									        public void colorSelected(Integer color) {
									            editor.putInt("back_color",  color); 
							                    editor.commit();
							                    update_widget();
							                    set_iw_color(R.id.imageView1_ap2,mSettings.getInt("back_color",Color.GRAY));
												
									        }
									    });
								
								cpd.setTitle(appereance_prefs.this.getResources().getText(R.string.pick_color ));   
								cpd.show();    
							
							}
						}
					);
				
				
		}

		
		
		
	
	/**
	 * Sends a broadcast to the widget class with action ACTION_WIDGET_UPDATE and the extra
	 * com=update, through a PendingIntent with request code 0. A CanceledException from send is
	 * caught and dropped, so a failed request leaves the screen unchanged.
	 */
	public void update_widget(){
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
	
	/**
	 * Fills a one-pixel bitmap with the colour and sets it as the image of the view with the given
	 * id, which then shows that colour as a swatch.
	 */
	public void set_iw_color(int res,  int color){
		ImageView im1 = (ImageView)findViewById(res);
		Bitmap btmText = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
	    Canvas cnvText = new Canvas(btmText);
	    cnvText.drawColor(color);
	    im1.setImageBitmap(btmText);
	}



		 @Override
		 public void onResume() {
		   super.onResume();
		  }
		 

		    /**
		     * Reads <external storage>/Android/data/<package>/<skin>/<name>.png.
		     * BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
		     */
		    public Bitmap getbmp(String name, String skin){
		       File root = Environment.getExternalStorageDirectory();    
		       File file = new File(root.getAbsolutePath() + "/Android/data/" + getPackageName() + "/" + skin + "/" + name + ".png");
		       return BitmapFactory.decodeFile(file.getAbsolutePath()); 
		    }
}
