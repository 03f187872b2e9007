package chris.cooper.androids.full;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Settings screen for the wallpaper. Writes to the named preferences file apply presets, randomize
 * settings or start a custom background pick, and an interstitial ad loads on every open.
 */
public class LiveWallpaperSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private Preference randomizePreference, ratePreference, moreAppsPreference, goProPreference;
    private SharedPreferences prefs;
    static Context prefContext;
    public static Bitmap customBackgroundImage = null;
    String previousSetting;
    /**
     * True while applyPreset or randomizePreset writes many keys, so onSharedPreferenceChanged
     * ignores those writes.
     */
    public static boolean applyingAllSettings = false;
    /**
     * Starts true, so the first preset or randomize asks for confirmation. Both writers set it
     * false afterwards.
     */
    public static boolean editedSettings = true;
    public static boolean isStartedAds = false;
    private Context currentContext;
    private InterstitialAd interstitial;
    private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";

    private SharedPreferences.Editor editor;
    
    private AlertDialog.Builder presetBuilder = null;
    private AlertDialog presetAlert, randomizeAlert;
    private AlertDialog.Builder randomizeBuilder;
    static ProgressDialog progressDialog;
    static Handler endPreferenceActivityHandler;
    static Runnable endPreferenceActivityRunnable;
    static Toast successToast;
    
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread.
     */
    private Handler customHandler = new Handler();
        
	@Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
                
    	currentContext = this;
        // Even with a zero delay, the ad load runs only after onCreate returns. currentContext
        // must already be set on the line above, because the runnable reads it.
        customHandler.postDelayed(loadInterstitialRunnable, 0);
        
    	setContentView(R.layout.preference_screen);
        
        //Here we override the name of the SharedPreferences file from the default name.
        getPreferenceManager().setSharedPreferencesName(Androids.PREFERENCES);
        
        //We now know what our override is, so we can use our own instance of the Shared 
        //Preferences pointing to the correct file and using the correct operating mode.
        prefs = getSharedPreferences(Androids.PREFERENCES, MODE_PRIVATE);
        // This editor writes to the same file the PreferenceManager was pointed at, so edits here
        // reach the preference widgets and the listener registered below.
        editor = prefs.edit();
        
        getListView().setBackgroundResource(R.drawable.alpha);
        
        // Must come after setSharedPreferencesName so the inflated preferences bind to the named
        // file.
        addPreferencesFromResource(R.xml.preferences);
        
        //Now we use our custom PreferenceScreen to register so that when the Preferences
        //change, our onSharedPreferencesChanged is called.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        
        // Here we check the number of times the preferences screen has been opened
        final int currentCount = prefs.getInt("settingsViewCount", 10);
        
        final int totalCount = prefs.getInt("totalViewCount", 0);
        editor.putInt("totalViewCount", totalCount + 1);
        editor.commit();
        
        // Once the preference screen has been opened 10 times since the dialog was
        // last shown (or on the first visit), the alert dialog with the ad for Androids
        // Pro is shown and the count is reset.
        if (currentCount >= 10) {    
        	// settingsViewCount defaults to 10, so the dialog shows on the first open. After the
        	// reset, opens read 0 to 9 and then 10, so the dialog shows again on the 12th open and
        	// every eleventh open after that.
        	editor.putInt("settingsViewCount", 0);
        	editor.commit();
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    		alertDialog.setTitle(R.string.androids_pro_title);
    		alertDialog.setMessage(getString(R.string.go_pro_message));
    		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_please),
    		new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				// Every toast and progress dialog in this class is skipped while
    				// Androids.usingLauncherPro is true.
    				if (!Androids.usingLauncherPro) {
    					Toast.makeText(getApplicationContext(),
    					R.string.thankyou, Toast.LENGTH_SHORT).show();
    				}
    				// A market: URI needs a store app; without one, startActivity throws.
    				startActivity(new Intent(Intent.ACTION_VIEW, 
            				Uri.parse("market://details?id=chris.cooper.androids.pro")));
    			}
    		});
    			
    		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no_thanks),
    		new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    			}
    		});
    		alertDialog.show();
       		editor.putLong("upgradeLastShown", System.currentTimeMillis());
       		editor.commit();

        } else {
        	editor.putInt("settingsViewCount", currentCount + 1);
        	editor.commit();
        }
        
        // presetBuilder is an instance field, so it is null on every fresh onCreate and this setup runs
        // once per activity instance.
        if (presetBuilder==null) {
			
			// Prepare the progress dialog and the success toast
        	progressDialog = new ProgressDialog(getPreferenceScreen().getContext());
			// The dialog is static and not cancelable. Once shown it stays up until onDestroy
			// dismisses it.
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.setCancelable(false);
			successToast = Toast.makeText(getApplicationContext(), R.string.bg_custom_success, Toast.LENGTH_SHORT);
			
			// Posting endPreferenceActivityRunnable to this handler finishes the activity from the
			// main thread.
			endPreferenceActivityHandler = new Handler();
			endPreferenceActivityRunnable = new Runnable() {
		        @Override
		        public void run()
		        {
		        	finish();
		        }
		    };
		    
	        presetBuilder = new AlertDialog.Builder(this);
			
	    	presetBuilder.setMessage(R.string.erase)
	    	       .setCancelable(false)
	    	       .setPositiveButton(R.string.erase_ok, new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	        	   
	    	        	dialog.dismiss();
	    	        	// show() can throw if the window is gone. The failure is only logged, so
	    	        	// the preset is still applied.
	    	        	try {
	        	        	if(!Androids.usingLauncherPro) {
	        	        	progressDialog.show();
	        	        	}
	    	        	} catch (Throwable e) { e.printStackTrace(); }
	   	        	
	    	        applyPreset();
	    	           }
	    	       })
	    	       .setNegativeButton(R.string.erase_cancel, new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	                dialog.cancel();
	    	                // Cancel puts presetPref back to the preset in force. The listener
	    	                // then sees a value equal to getPreset() and does not reopen the
	    	                // dialog.
	    	                editor.putString("presetPref", Androids.currentSettings.getPreset());
	    				    editor.commit(); // apply new preferences
	    	           }
	    	       });
	    	
	    	presetAlert = presetBuilder.create();

	    	// randomize button click handler
	    	
	    	randomizePreference = findPreference("randomizePref");
	   	    
	   	    randomizePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	   		    
	   	    	@Override
	   	    	public boolean onPreferenceClick(Preference preference)  {
	   	    		
	   	    		// With unconfirmed edits, ask first; otherwise randomize at once.
	   	    		if (editedSettings) {
	   	    		    // randomizeAlert is created further down. Clicks only arrive after onCreate
	   	    		    // returns, so it is set by then.
	   	    		    randomizeAlert.show();//show dialogs
	   	    		} else {
	   	    			try {
	   	    	        	if(!Androids.usingLauncherPro) {
	   	    	        	progressDialog.show();
	   	    	        	}
	   	    	        	} catch (Throwable e) { e.printStackTrace(); }
	   	    	        randomizePreset();
	   	    		}
	   	    		return true;
	   	    	}
	   	    			
	   	    });
			
	 
			randomizeBuilder = new AlertDialog.Builder(this);
			
	    	randomizeBuilder.setMessage(R.string.erase)
	    	       .setCancelable(false)
	    	       .setPositiveButton(R.string.erase_ok, new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	        	dialog.dismiss();
	    	        	try {
	        	        	if(!Androids.usingLauncherPro) {
	        	        	progressDialog.show();
	        	        	}
	    	        	} catch (Throwable e) { e.printStackTrace(); }  
	   	        	
	    	        	randomizePreset();
	    	           }
	    	       })
	    	       .setNegativeButton(R.string.erase_cancel, new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	                dialog.cancel();
	    				    editor.commit(); // apply new preferences
	    	           }
	    	       });
	    	
	    	randomizeAlert = randomizeBuilder.create();
	    	
	    	
	    	// rate button click handler
	    	
	    	ratePreference = findPreference("ratePref");
	   	    
	   	    ratePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	   		    
	   	    	@Override
	   	    	public boolean onPreferenceClick(Preference preference)  {
	   	    		
	   	    		if(!Androids.usingLauncherPro) {
	   	    		Toast.makeText(getApplicationContext(),
					R.string.loading, Toast.LENGTH_SHORT).show();
	   	    		}
	   	    		
	   	    		startActivity(new Intent(Intent.ACTION_VIEW, 
	   	    				Uri.parse("market://details?id=chris.cooper.androids.full")));	
	   	    		
	   	    		return true;
	   	    	}
	   	    			
	   	    });
	   	    
	 	   // more apps button click handler
	    	
	    	moreAppsPreference = findPreference("moreAppsPref");
	   	    
	   	    moreAppsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	   		    
	   	    	@Override
	   	    	public boolean onPreferenceClick(Preference preference)  {
	   	    		
	   	    		if(!Androids.usingLauncherPro) {
	   	    		Toast.makeText(getApplicationContext(),
					R.string.loading, Toast.LENGTH_SHORT).show();
	   	    		}
	   	    		
	   	    		startActivity(new Intent(Intent.ACTION_VIEW, 
	   	    				Uri.parse("market://search?q=pub:Sample+Developer")));	
	   	    		
	   	    		
	   	    		return true;
	   	    	}
	   	    			
	   	    });    
	   	    
	 	   // go pro button click handler
	    	
	    	goProPreference = findPreference("goProPref");
	   	    
	   	    goProPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	   		    
	   	    	@Override
	   	    	public boolean onPreferenceClick(Preference preference)  {
	   	    		
	   	    		if(!Androids.usingLauncherPro) {
	   	    		Toast.makeText(getApplicationContext(),
					R.string.thankyou, Toast.LENGTH_SHORT).show();
	   	    		}

	   	    		
	   	    		startActivity(new Intent(Intent.ACTION_VIEW, 
	   	    				Uri.parse("market://details?id=chris.cooper.androids.pro")));	
	   	    		
	   	    		return true;
	   	    	}
	   	    			
	   	    }); 		
        }
    	
    }
    
    @Override
    protected void onDestroy() {
    	// Unregister first so no change callback reaches a destroyed activity.
    	getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    	if(!Androids.usingLauncherPro) {
        	// Mirrors the show() calls, which are all skipped under the same flag.
        	if (progressDialog.isShowing()) progressDialog.dismiss();
    	}
    	super.onDestroy();
    }
    
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
		// Changes are ignored while a preset or randomization is being written
		
		if (!applyingAllSettings) {
			if (key.equals("presetPref")) {
				// React only when the new preset is neither "0" nor the one already in force. "0"
				// is what randomizePreset writes, and the "-1" default matches neither.
				if (!(sharedPreferences.getString("presetPref", "-1").equals("0"))
						&& !(sharedPreferences.getString(
						"presetPref", "-1").equals(Androids.currentSettings.getPreset()))) {
						
					// With unconfirmed edits, confirm first; otherwise apply right away.
					if (editedSettings) {
					    presetAlert.show();//just show dialog
					}
					
					else {
						if(!Androids.usingLauncherPro) {
							try {
				        	    progressDialog.show();
							} catch (Throwable e) { e.printStackTrace(); }
						}
				        applyPreset();
					}
			    }
			} else if (key.equals("randomizePref")) { 	
				
			} else if (key.equals("regenerateResourcesPref")) {			
				
			} else if (key.equals("backgroundPatternTypePref")) {
				// "12" means a user-picked image. Request code 1 is handled in onActivityResult.
				if (sharedPreferences.getString("backgroundPatternTypePref", "1").equals("12")) {
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						Intent i = new Intent(
								Intent.ACTION_GET_CONTENT);
							  
							i.setType("image/*");
							startActivityForResult(i, 1);
					} else {
						if(!Androids.usingLauncherPro) { Toast.makeText(this, R.string.bg_custom_no_storage, Toast.LENGTH_LONG).show(); }
						// Reverting to "0" re-enters this listener, but "0" is not "12", so
						// nothing repeats.
						editor.putString("backgroundPatternTypePref", "0");
						editor.commit();
						  
					}
				}
			}
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 
	
	    switch(requestCode) { 
	    case 1:
	        if(resultCode == RESULT_OK){  
	        	try{
					Uri selectedImage = imageReturnedIntent.getData();

			        // Resolves the content URI to a file path through the MediaStore DATA column.
			        // A null cursor, missing row or null path throws and is handled as a failure
			        // below.
			        String[] filePathColumn = {MediaStore.Images.Media.DATA};

			        Cursor cursor = getContentResolver().query(
			        		           selectedImage, filePathColumn, null, null, null);
			        cursor.moveToFirst();

			        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			        String filePath = cursor.getString(columnIndex);
			        cursor.close();	
			        
			        
			        //Decode image size
				    BitmapFactory.Options o = new BitmapFactory.Options();
				    // Bounds-only decode: fills outWidth and outHeight without allocating pixels.
				    o.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(filePath , o);

				    //Find the correct scale value. It should be the power of 2.
				    int width_tmp = o.outWidth, height_tmp = o.outHeight;
				    int scale = 1;
				    // Halve while both halves still cover the canvas. Example: 4000x3000 onto
				    // 800x600 gives 2000x1500 (scale 2), then 1000x750 (scale 4), then stops
				    // because 500 < 800.
				    while(width_tmp/2 >= Androids.globalCanvasSize.width()
				            && height_tmp/2 >= Androids.globalCanvasSize.height()){
				        width_tmp /= 2;
				        height_tmp /= 2;
				        scale *= 2;
				    }

				    //Decode with inSampleSize
				    BitmapFactory.Options o2 = new BitmapFactory.Options();
				    // inSampleSize works in powers of two, which the loop guarantees.
				    o2.inSampleSize = scale;
				    
					int quality = 80; //quality of jpeg
				    
				    Bitmap yourSelectedImage = BitmapFactory.decodeFile(filePath, o2);
					
					// Re-encodes into the private file "custombg" as JPEG at quality 80, replacing
					// any earlier one.
					FileOutputStream fileos = this.openFileOutput(Androids.FILENAME, Context.MODE_PRIVATE);
					BufferedOutputStream bos = new BufferedOutputStream(fileos);
		
					yourSelectedImage.compress(Bitmap.CompressFormat.JPEG, quality, bos);
					yourSelectedImage.recycle();
		
					bos.close();
					
					// Reloads the saved file to confirm it decodes before reporting success.
					FileInputStream fileis = this.openFileInput(Androids.FILENAME);
					customBackgroundImage = BitmapFactory.decodeStream(fileis);
					fileis.close();
					
					if (customBackgroundImage!=null) {
						Toast.makeText(this, R.string.bg_custom_success, Toast.LENGTH_SHORT).show();
						
						// Resetting to "0" means a later choice of "12" is a real change and fires
						// the listener again.
						editor.putString("backgroundPatternTypePref", "0");
						editor.commit();
						
						customBackgroundImage.recycle();
						LiveWallpaperSettings.this.finish();
					} else {
						Toast.makeText(this, R.string.bg_custom_too_large, Toast.LENGTH_LONG).show();
						unsuccessful();
					}
						
		        } catch(Throwable e){
		        	// Any failure, including running out of memory on a large image, shows this
		        	// message and reverts the pattern.
		        	Toast.makeText(this, R.string.bg_custom_too_large, Toast.LENGTH_LONG).show();
		        	unsuccessful();
		        }
	        }
	        // A cancelled pick reverts the same way as a failed one.
	        if (resultCode==RESULT_CANCELED) {
	        	unsuccessful(); 
	        }
	        break;
	    }
	}

/**
 * If the running settings are on the custom pattern "12", fall back to "2". The stored choice goes
 * to "0" either way.
 */
private void unsuccessful() {
	
	try {
		if (Androids.currentSettings.getBackgroundPattern().equals("12")) {
    		Androids.currentSettings.setBackgroundPattern("2");	      
    	}
	} catch (Throwable e) { e.printStackTrace(); }
	
	editor.putString("backgroundPatternTypePref", "0");
	editor.commit();

}

protected void randomizePreset() {	
	
	// Must stay true until the commit below returns. Commits made on the main thread call
	// listeners before returning.
	applyingAllSettings = true; // this is used to avoid onSharedPreferenceChanged being triggered continuously
	
	// background pattern
	editor.putString("backgroundPatternTypePref", String.valueOf(2 + Androids.random.nextInt(6 - 2))); //background pattern type
	// Hue covers 0 to under 360. Saturation and value are fixed, so random backgrounds share one
	// brightness.
	float hue = Androids.random.nextFloat() * 360.0f; //background colour hue
	float sat = 0.7f;
	float val = 0.7f;
	float[] hsv = new float[] { hue, sat, val };
	editor.putString("backgroundColourPref3", String.valueOf(Color.HSVToColor(hsv)));
	
	
	// snowflake layers
	String[] shapeTypesList = new String[] {"1", "2", "3", "4", "1<S>2", "1<S>3", "1<S>4", "2<S>3", "2<S>4", "3<S>4", "1<S>2<S>3", "1<S>2<S>4", "1<S>3<S>4", "2<S>3<S>4", "1<S>2<S>3<S>4"};
	// Picks one of the 15 non-empty combinations of shapes 1 to 4, joined with "<S>".
	editor.putString("snowflakesTypePref", shapeTypesList[Androids.random.nextInt(shapeTypesList.length)]);
	
	// layer colour
	hue = Androids.random.nextFloat() * 360.0f;
	// Flakes get higher saturation and value (0.9) than the background (0.7).
	sat = 0.9f;
	val = 0.9f;    
	float[] hsv1 = new float[] { hue, sat, val };
	editor.putString("flakesColourPref3", String.valueOf(Color.HSVToColor(hsv1)));
	
	// layer opacity
    editor.putInt("flakesAlphaPref", 60 + Androids.random.nextInt(100 - 60)); //flake alpha

    // layer density
    editor.putInt("amountOfFlakesPref", 30 + Androids.random.nextInt(90 - 30)); //amount of flakes
    
    // layer size
    editor.putInt("sizeOfFlakesPref", 30 + Androids.random.nextInt(130 - 30)); //size of flakes
	
	//physicsTypeOfFlakes 
	editor.putString("physicsTypePref", String.valueOf(1 + Androids.random.nextInt(11 - 1)));
	
	//physics speed
	editor.putInt("speedOfFlakesPref", 10 + Androids.random.nextInt(90 - 10)); //speed of flakes
	
	//sparkle type
	editor.putString("sparkleTypePref", String.valueOf(1 + Androids.random.nextInt(7 - 1)));
	
	//sparkle speed
	editor.putInt("sparkleSpeedPref", 30 + Androids.random.nextInt(90 - 30)); //sparkle speed
	
	//sparkle intensity
	editor.putInt("sparkleIntensityPref", 5 + Androids.random.nextInt(50 - 5)); //sparkle intensity
                
    // scroll
    editor.putBoolean("otherScrollSpeedPref2", true);
    // Each a + nextInt(b - a) gives a to b-1. Here that is 20 to 119; alpha gives 60 to 99 and
    // refresh rate 60 to 69.
    editor.putInt("scrollSpeedPref", 20 + Androids.random.nextInt(120 - 20)); //scroll speed
    
    // refresh rate
    editor.putInt("otherRefreshRatePref", 60 + Androids.random.nextInt(70 - 60)); //refresh rate

	
	//change current settings to custom preset if not already them
	if (Androids.currentSettings.getPreset() != null) {
		if (!Androids.currentSettings.getPreset().equals("0")) {
			// "0" marks the settings as custom. The resulting presetPref change is ignored while
			// applyingAllSettings is true, and "0" is excluded by the listener anyway.
			Androids.currentSettings.setPreset("0");
			editor.putString("presetPref", "0");
		}
	}

    editor.commit();
    
    // Cleared before the toggle. The toggle always flips 0 to 1 or 1 to 0, so its commit always
    // counts as a change, unlike rewriting the same value.
    applyingAllSettings = false;

    // toggle the flag so the resources get regenerated
	editor.putInt("regenerateResourcesFlag", 1 - prefs.getInt("regenerateResourcesFlag", 0));
	editor.commit();
	
	// Later preset or randomize actions skip confirmation while this stays false.
	editedSettings = false;

}

/**
 * Writes the fixed values for presetPref, which defaults to "1". A value outside "1" to "5" writes
 * no settings but still toggles the regenerate flag.
 */
protected void applyPreset() {
	
	applyingAllSettings = true; // this is used to avoid onSharedPreferenceChanged being triggered continuously
	
	
	//version 1 custom
	if (prefs.getString("presetPref", "1").equals("1")) {
		// Tracking the applied preset lets the listener treat a reselection of the same preset as
		// no change.
		Androids.currentSettings.setPreset("1");
		
		// background pattern
		editor.putString("backgroundPatternTypePref", "2");
		// Colours are stored as signed ARGB ints in string form, the same form randomizePreset
		// writes from Color.HSVToColor.
		editor.putString("backgroundColourPref3", "-13740032");
		
		// snowflake layers
		editor.putString("snowflakesTypePref", "1");
		
		// layer colour
		editor.putString("flakesColourPref3", "-12152832");
		
		// layer opacity
		editor.putInt("flakesAlphaPref", 79); //flake alpha
		
		// layer density
	    editor.putInt("amountOfFlakesPref", 64); //amount of flakes
	    
    // layer size
    editor.putInt("sizeOfFlakesPref", 85); //size of flakes
    
    //physicsTypeOfFlakes 
    editor.putString("physicsTypePref", "7");
    
    //physics speed
    editor.putInt("speedOfFlakesPref", 40); //speed of flakes
    
    //sparkle type
    editor.putString("sparkleTypePref", "1");
    
    //sparkle speed
    editor.putInt("sparkleSpeedPref", 29); //sparkle speed
    
    //sparkle intensity
    editor.putInt("sparkleIntensityPref", 44);
                    
    // scroll
    editor.putBoolean("otherScrollSpeedPref2", true);
    editor.putInt("scrollSpeedPref", 100); //scroll speed
    
    // refresh rate
    editor.putInt("otherRefreshRatePref", 59); //refresh rate
        
	}
	
	//version 2 custom
	if (prefs.getString("presetPref", "1").equals("2")) {
		Androids.currentSettings.setPreset("2");
		
		// background pattern
		editor.putString("backgroundPatternTypePref", "6");
		editor.putString("backgroundColourPref3", "-5762560");
		
		// snowflake layers
		editor.putString("snowflakesTypePref", "2<S>4");
		
		// layer colour
		editor.putString("flakesColourPref3", "-3932158");
		
		// layer opacity
		editor.putInt("flakesAlphaPref", 79); //flake alpha
		
		// layer density
	    editor.putInt("amountOfFlakesPref", 69); //amount of flakes
	    
    // layer size
    editor.putInt("sizeOfFlakesPref", 100); //size of flakes
    
    //physicsTypeOfFlakes 
    editor.putString("physicsTypePref", "5");
    
    //physics speed
    editor.putInt("speedOfFlakesPref", 125); //speed of flakes
    
    //sparkle type
    editor.putString("sparkleTypePref", "2");
    
    //sparkle speed
    editor.putInt("sparkleSpeedPref", 49); //sparkle speed
    
    //sparkle intensity
    editor.putInt("sparkleIntensityPref", 64);
                    
    // scroll
    editor.putBoolean("otherScrollSpeedPref2", true);
    editor.putInt("scrollSpeedPref", 120); //scroll speed
    
    // refresh rate
    editor.putInt("otherRefreshRatePref", 79); //refresh rate
		
	}
	
	//version 3 custom
	if (prefs.getString("presetPref", "1").equals("3")) {
		Androids.currentSettings.setPreset("3");
		
		// background pattern
		editor.putString("backgroundPatternTypePref", "3");
		editor.putString("backgroundColourPref3", "-12040632");
		
		// snowflake layers
		editor.putString("snowflakesTypePref", "1<S>2<S>3<S>4");
		
		// layer colour
		editor.putString("flakesColourPref3", "-1842205");
		
		// layer opacity
		editor.putInt("flakesAlphaPref", 64); //flake alpha
		
		// layer density
	    editor.putInt("amountOfFlakesPref", 64); //amount of flakes
	    
    // layer size
    editor.putInt("sizeOfFlakesPref", 70); //size of flakes
    
    //physicsTypeOfFlakes 
    editor.putString("physicsTypePref", "9");
    
    //physics speed
    editor.putInt("speedOfFlakesPref", 35); //speed of flakes
    
    //sparkle type
    editor.putString("sparkleTypePref", "5");
    
    //sparkle speed
    editor.putInt("sparkleSpeedPref", 54); //sparkle speed
    
    //sparkle intensity
    editor.putInt("sparkleIntensityPref", 19);
                    
    // scroll
    editor.putBoolean("otherScrollSpeedPref2", true);
    editor.putInt("scrollSpeedPref", 100); //scroll speed
    
    // refresh rate
    editor.putInt("otherRefreshRatePref", 69); //refresh rate
		
	}
	
	//version 4 custom
	if (prefs.getString("presetPref", "1").equals("4")) {
		Androids.currentSettings.setPreset("4");
		
		// background pattern
		editor.putString("backgroundPatternTypePref", "4");
		editor.putString("backgroundColourPref3", "-15938870");
		
		// snowflake layers
		editor.putString("snowflakesTypePref", "2<S>3<S>4");
		
		// layer colour
		editor.putString("flakesColourPref3", "-1213423");
		
		// layer opacity
		editor.putInt("flakesAlphaPref", 89); //flake alpha
		
		// layer density
	    editor.putInt("amountOfFlakesPref", 34); //amount of flakes
	    
    // layer size
    editor.putInt("sizeOfFlakesPref", 170); //size of flakes
    
    //physicsTypeOfFlakes 
    editor.putString("physicsTypePref", "6");
    
    //physics speed
    editor.putInt("speedOfFlakesPref", 50); //speed of flakes
    
    //sparkle type
    editor.putString("sparkleTypePref", "5");
    
    //sparkle speed
    editor.putInt("sparkleSpeedPref", 89); //sparkle speed
    
    //sparkle intensity
    editor.putInt("sparkleIntensityPref", 14);
                    
    // scroll
    editor.putBoolean("otherScrollSpeedPref2", true);
    editor.putInt("scrollSpeedPref", 50); //scroll speed
    
    // refresh rate
    editor.putInt("otherRefreshRatePref", 59); //refresh rate
		
	}
	
	//version 5 custom
	if (prefs.getString("presetPref", "1").equals("5")) {
		Androids.currentSettings.setPreset("5");
		
		// background pattern
		editor.putString("backgroundPatternTypePref", "5");
		editor.putString("backgroundColourPref3", "-15859554");
		
		// snowflake layers
		editor.putString("snowflakesTypePref", "2");
		
		// layer colour
		editor.putString("flakesColourPref3", "-10186506");
		
		// layer opacity
		editor.putInt("flakesAlphaPref", 19); //flake alpha
		
		// layer density
	    editor.putInt("amountOfFlakesPref", 79); //amount of flakes
	    
    // layer size
    editor.putInt("sizeOfFlakesPref", 52); //size of flakes
    
    //physicsTypeOfFlakes 
    editor.putString("physicsTypePref", "4");
    
    //physics speed
    editor.putInt("speedOfFlakesPref", 10); //speed of flakes
    
    //sparkle type
    editor.putString("sparkleTypePref", "4");
    
    //sparkle speed
    editor.putInt("sparkleSpeedPref", 19); //sparkle speed
    
    //sparkle intensity
    editor.putInt("sparkleIntensityPref", 54);
                    
    // scroll
    editor.putBoolean("otherScrollSpeedPref2", false);
    editor.putInt("scrollSpeedPref", 25); //scroll speed
    
    // refresh rate
    editor.putInt("otherRefreshRatePref", 59); //refresh rate
		
	}
	
	// Committed while applyingAllSettings is still true, so the listener skips every key written
	// above.
	editor.commit();
	
	applyingAllSettings = false;
	
    editor.putInt("regenerateResourcesFlag", 1 - prefs.getInt("regenerateResourcesFlag", 0));
	editor.commit();
	
	editedSettings = false;

}

/**
 * Runs once per onCreate. The interstitial shows as soon as it loads; a failed load is silently
 * ignored.
 */
private Runnable loadInterstitialRunnable = new Runnable() {

    public void run() {
    	
    		interstitial = new InterstitialAd(currentContext); 
    	   	interstitial.setAdUnitId(AD_UNIT_ID);
    	   	interstitial.setAdListener(new AdListener() {
    	   		
    	   	@Override
    	   	public void onAdLoaded() {
    				interstitial.show();
    		}
    	    					
    		@Override
    		public void onAdFailedToLoad(int errorCode) {
    	    }
    	   	});
    	   		      
    	    AdRequest adRequest = new AdRequest.Builder().build();
    	                    
    	    // Begin loading your interstitial.
    	    interstitial.loadAd(adRequest);
    }
};
}
