/*
 * Runs a live wallpaper that paints either a plain colour or a tinted background image and then a
 * set of animated flakes, redrawing on a Handler loop. The service records the current wallpaper
 * size and whether one launcher package is installed, then creates an engine that owns the shared
 * state: the flake array, the built background drawable, and the static settings and canvas size.
 * The surface callbacks measure the display and rebuild everything through regenerateAll.
 * drawFrame repaints and reposts itself while the wallpaper is visible, and horizontal touch drags
 * feed a velocity into the background scroll. Preference changes update the settings one key at a
 * time and rebuild only the affected part, usually on a worker thread that then restarts the frame
 * loop.
 */
package chris.cooper.androids.full;

import android.app.WallpaperManager;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.VelocityTracker;
import android.view.WindowManager;

import java.io.FileInputStream;
import java.util.Random;

public class Androids extends WallpaperService{
    private final Handler mHandler = new Handler();
    /**
     * Seeded from the clock and shared by every flake the engine builds or re-initialises.
     */
    static Random random = new Random(System.currentTimeMillis());
    public AndroidsEngine eng;
    Paint debugPaint = new Paint();
    private Display display;
		
    private boolean regeneratingAll = false;
    /**
     * Fixed at 100 slots. drawFrame draws only the first getAmountOfFlakes() entries, so that
     * count must not exceed 100, and regenerateAll must have filled the slots before the first
     * frame.
     */
    public Flake flakeArray[] = new Flake[100];
    public Drawable backgroundDrawable;
    public Bitmap backgroundBitmap;
    public Point wallpaperSize;
    /**
     * Static, so every engine shares it. The engine reloads it from preferences in its constructor
     * and again in regenerateAll.
     */
    public static Settings currentSettings = new Settings();
    /**
     * Null until calculateGlobalCanvasSize first runs. The background build, decodeBitmapRes and
     * drawFrame all read it.
     */
    public static Rect globalCanvasSize;
    public static final String FILENAME = "custombg";
    public static final String PREFERENCES = "chris.cooper.androids.full";
    /**
     * Set only in onCreate. When true, background rebuilds triggered by preference changes run
     * inline on the listener's thread instead of on a worker thread.
     */
    public static boolean usingLauncherPro = false;

    @Override
    public void onCreate() {
    	super.onCreate();
    	WallpaperManager wm = WallpaperManager.getInstance(getApplicationContext());
    	// getFastDrawable can return null, and in that case a 900 by 900 size is used.
    	Drawable wallpaperDrawable = wm.getFastDrawable();
    	if(wallpaperDrawable != null){
    		wallpaperSize = new Point(wallpaperDrawable.getIntrinsicWidth(),wallpaperDrawable.getIntrinsicHeight());
    	}else{
    		wallpaperSize = new Point(900,900);
    	}
    	PackageManager pm = getPackageManager();
    	try {
    		// If the package is absent, NameNotFoundException is thrown, so the flag stays false
    		// and only a stack trace is printed.
    		PackageInfo pi = pm.getPackageInfo("com.fede.launcher", 0);
    		if(pi!=null){
    			usingLauncherPro = true;
    		}
    	} catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    	}
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    }

    @Override
    public Engine onCreateEngine() {
    	eng = new AndroidsEngine();
    	return eng;
    }

    class AndroidsEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
        private boolean mVisible;
        private SharedPreferences prefs;
        private SharedPreferences.Editor editor;
        
        /**
         * This value accumulates touch drags. drawFrame turns the change since oldScreen into the
         * flakes' per-frame scroll.
         */
        float mXOffset = 0;
        private final Paint backgroundPaint = new Paint();
        private SurfaceHolder holder;
        private Canvas c;
        ColorFilter backgroundColorFilter;
        private int xPixels;
        /**
         * This is a fraction from 0 to 1 of how far the wide background is shifted left. A value
         * of 0.5 centres it.
         */
        private double bgXOffset;
        private float oldScreen;
        /**
         * Set from the fling velocity on each move event, then multiplied by 0.85 on every frame,
         * so the background coasts to a stop.
         */
        private float bgInertia;
        private VelocityTracker tracker;
        
        Resources res = getResources();

        private final Runnable mDrawFrame = new Runnable() {
            public void run() {
                drawFrame();
            }
        };

        AndroidsEngine() {
        	setTouchEventsEnabled(true);
        	tracker = VelocityTracker.obtain();
        	bgXOffset = 0.5;
            mHandler.removeCallbacks(mDrawFrame);
            prefs = getSharedPreferences(PREFERENCES,0);
            // A "-1" default here means the physics key has never been written, which is treated
            // as a first run. A default preset is then stored before init reads the preferences.
            if(prefs.getString("physicsTypePref", "-1").equals("-1")){
            	LiveWallpaperSettings.editedSettings = false;
            	editor = prefs.edit();
            	
            	currentSettings.setPreset("1");
            	editor.putString("presetPref", "1");
            	editor.putString("backgroundPatternTypePref", "2");
            	editor.putString("backgroundColourPref3", "-13740032");
            	editor.putString("snowflakesTypePref", "1");
            	editor.putString("flakesColourPref3", "-12152832");
            	editor.putInt("flakesAlphaPref", 79);
            	editor.putInt("amountOfFlakesPref", 64);
            	editor.putInt("sizeOfFlakesPref", 85);
            	editor.putString("physicsTypePref", "7");
            	editor.putInt("speedOfFlakesPref", 40);
            	editor.putString("sparkleTypePref", "1");
            	editor.putInt("sparkleSpeedPref", 29);
            	editor.putInt("sparkleIntensityPref", 44);
            	editor.putBoolean("otherScrollSpeedPref2",true);
            	editor.putInt("scrollSpeedPref", 100);
            	editor.putInt("otherRefreshRatePref", 59);
            	editor.putInt("settingsViewCount", 0);
            	// commit writes synchronously, so the init call just below already sees these
            	// defaults.
            	editor.commit();
            }
        	currentSettings.init(prefs);
            // The listener is registered only after the default write, so that write does not
            // trigger onSharedPreferenceChanged.
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
        
        @Override
        public void onTouchEvent(MotionEvent event){

        	// Only move events are tracked. The velocity is in pixels per 100 ms. For example, an
        	// xVelocity of 500 with a scroll speed of 100 gives bgInertia 0.05 and lowers mXOffset
        	// by 0.03.
        	if (event.getAction() == MotionEvent.ACTION_MOVE) {
            	tracker.addMovement(event);
            	tracker.computeCurrentVelocity(100);
            	float xVelocity = tracker.getXVelocity();
            	bgInertia = (0.000001f*currentSettings.getScrollSpeed())*xVelocity;
            	mXOffset += (-xVelocity*0.00006f);
            }
            super.onTouchEvent(event);

        }
        
        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
        	super.onCreate(surfaceHolder);
        	this.holder = surfaceHolder;
            c = null;
            try {
            	calculateGlobalCanvasSize();
                c = holder.lockCanvas();
                if (c != null) {
                	regenerateAll();
                }
                if(isPreview()){
                	mHandler.post(mDrawFrame);
                }
            } catch (Exception e) {
            	e.printStackTrace();
            } finally {
                // The canvas is released in finally, so a throw inside regenerateAll still unlocks
                // the surface.
                if (c != null)
					try {
						holder.unlockCanvasAndPost(c);
					} catch (Throwable e1) {
						e1.printStackTrace();
					}
            }
        }

        @Override
        public void onDestroy() {
        	super.onDestroy();
            mVisible = false;
            mHandler.removeCallbacks(mDrawFrame);
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
        	calculateGlobalCanvasSize();
        	if(isPreview()){
        		mVisible = true;
        		oldScreen = mXOffset;
        	}else{
        		mVisible = visible;
        		if (visible) {
        			mHandler.post(mDrawFrame);
        		} else {
        			mHandler.removeCallbacks(mDrawFrame);
        		}
        		oldScreen = mXOffset;
        		// Recentres the background each time the wallpaper becomes visible or hidden
        		// outside preview.
        		bgXOffset = 0.5;
        	}
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        	super.onSurfaceChanged(surfaceHolder, format, width, height);
        	if(backgroundDrawable != null){
        		if(backgroundDrawable.getIntrinsicWidth() > backgroundDrawable.getIntrinsicHeight()){
        			if(width<height){
        				calculateGlobalCanvasSize();
        				regenerateAll();
        			}
        		}else if(backgroundDrawable.getIntrinsicWidth() < backgroundDrawable.getIntrinsicHeight()){
        			if(width>height){
        				calculateGlobalCanvasSize();
        				regenerateAll();
        			}
        		}
        	}else{
        		calculateGlobalCanvasSize();
        		regenerateAll();
        	}
            this.holder = surfaceHolder;
            c = null;
            try {
            	// regenerateAll skips while regeneratingAll is set, and only a drawn frame clears
            	// that flag. So if the block above already rebuilt, this second call does nothing.
            	calculateGlobalCanvasSize();
                c = holder.lockCanvas();
                if (c != null) {
                	regenerateAll();
                }
            } catch (Exception e) {
            	e.printStackTrace();
            } finally {
                if (c != null)
					try {
						holder.unlockCanvasAndPost(c);
					} catch (Throwable e1) {
						e1.printStackTrace();
					}
            }
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
            super.onSurfaceCreated(surfaceHolder);
            this.holder = surfaceHolder;
            c = null;
            try {
            	calculateGlobalCanvasSize();
                c = holder.lockCanvas();
                if (c != null) {
                	regenerateAll();
                }
            } catch (Exception e) {
            	e.printStackTrace();
            } finally {
                if (c != null)
					try {
						holder.unlockCanvasAndPost(c);
					} catch (Throwable e1) {
						e1.printStackTrace();
					}
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
            super.onSurfaceDestroyed(surfaceHolder);
            mVisible = false;
            mHandler.removeCallbacks(mDrawFrame);
            // Stops the whole service once the surface is gone, after the frame loop has been
            // cancelled.
            Androids.this.stopSelf();
        }
        
        synchronized void drawFrame() {
            if (mVisible) {
            	// Old offset minus new offset gives the drag since the last frame. Scaled by the
            	// scroll speed, it becomes the flakes' shared horizontal shift.
            	oldScreen -= mXOffset;
            	Flake.scrollSpeed = (oldScreen*currentSettings.getScrollSpeed());
            	oldScreen = mXOffset;
                xPixels = 0;
                c = null;
                try {
                    c = getSurfaceHolder().lockCanvas();
                    if (c != null) {

                    	// Without a built background (such as "12" chosen over a plain colour) the plain
                    	// colour is drawn, so the frame still completes and schedules the next.
                    	if (currentSettings.getBackgroundPattern().equals("1") || backgroundDrawable == null){
                        	// The colour is stored as the decimal string of a signed ARGB int, so
                        	// parseInt gives the value Canvas expects.
                        	c.drawColor(Integer.parseInt(currentSettings.getBackgroundColour()));
                    	}else{
                        	// The wind setting makes the background follow the fling inertia.
                        	// Clamping to the range 0 to 1 keeps the image edges off-screen.
                        	if(currentSettings.getWindSpeed()){
                        		bgInertia = bgInertia*0.85f;
                        		bgXOffset = bgXOffset - bgInertia;
                        		if(bgXOffset < 0){
                        			bgXOffset = 0;
                        		}
                        		if(bgXOffset > 1){
                        			bgXOffset = 1;
                        		}
                        		// The image is twice the short screen side wide. For a 1080-wide
                        		// canvas and a 2160-wide image at 0.5, this gives (int)(0.5 - 540)
                        		// = -539, since the cast truncates toward zero. At 0 it gives 0,
                        		// and at 1 it gives -1079.
                        		xPixels = (int)(0.5 + ((globalCanvasSize.width() - backgroundDrawable.getIntrinsicWidth()) * bgXOffset));
                        		c.translate(xPixels, 0);
                        		backgroundDrawable.draw(c);
                        	}else{
                        		xPixels = (int)(0.5f + ((globalCanvasSize.width() - backgroundDrawable.getIntrinsicWidth()) * 0.5f));
                        		c.translate((xPixels), 0);
                        		backgroundDrawable.draw(c);
                        	}
                    	}
                		         		
                		// Each flake receives the background's shift negated, along with the
                		// shared Random and resources.
                		for(int i = 0; i < currentSettings.getAmountOfFlakes(); i++){
                        	flakeArray[i].updateFlake(c,random,res,-xPixels);
                		}
                    	// The next frame is scheduled only after a canvas was locked. If
                    	// lockCanvas returns null the loop stops until something posts mDrawFrame
                    	// again.
                    	mHandler.removeCallbacks(mDrawFrame);
                        mHandler.postDelayed(mDrawFrame, currentSettings.getUpdateSpeed());
                        // Clearing the flag only after a successful frame lets regenerateAll run
                        // again once a frame has been drawn.
                        regeneratingAll = false;
                    }
                } catch (Exception e) {
                	e.printStackTrace();
                } finally {
                    if (c != null)
						try {
							holder.unlockCanvasAndPost(c);
						} catch (Throwable e1) {
							e1.printStackTrace();
						}
                }
            }
        }
        
        /**
         * The drawable and bitmap are set to null first, so drawFrame paints the plain colour
         * while a build runs or after one fails. Pattern "1" skips the method entirely and leaves
         * the previous drawable in place.
         */
        synchronized void generateBackgroundGraphic(){
        	int newWidth;
        	int newHeight;
        	if(!currentSettings.getBackgroundPattern().equals("1")){
        		backgroundDrawable = null;
        		backgroundBitmap = null;
            	backgroundPaint.setDither(true);
                try{
                	// Patterns "2" to "6" each map to one raw resource, and "12" reads the stored
                	// file from app-private storage. Any other pattern leaves backgroundBitmap
                	// null, so the createBitmap call below throws and the catch falls back to the
                	// plain colour.
                	if (currentSettings.getBackgroundPattern().equals("2")){
        				backgroundBitmap = decodeBitmapRes(R.raw.bg01);
        			}
                	if (currentSettings.getBackgroundPattern().equals("3")){
        				backgroundBitmap = decodeBitmapRes(R.raw.bg02);
        			}
                	if (currentSettings.getBackgroundPattern().equals("4")){
        				backgroundBitmap = decodeBitmapRes(R.raw.bg04);
        			}
                	if (currentSettings.getBackgroundPattern().equals("5")){
        				backgroundBitmap = decodeBitmapRes(R.raw.bg07);
        			}
                	if (currentSettings.getBackgroundPattern().equals("6")){
        				backgroundBitmap = decodeBitmapRes(R.raw.bg09);
        			}
                	if (currentSettings.getBackgroundPattern().equals("12")){
                		FileInputStream custom = openFileInput(FILENAME);
        				backgroundBitmap = BitmapFactory.decodeStream(custom);
        				custom.close();
        			}

                	// The target size is the same in both orientations: twice the short side wide
                	// and the long side high. A 1080 by 1920 screen gives 2160 by 1920 either way,
                	// which leaves room to scroll horizontally.
                	if(globalCanvasSize.width()>globalCanvasSize.height()){
        				newWidth = globalCanvasSize.height()*2;
        				newHeight = globalCanvasSize.width();
        			}else{
        				newWidth = globalCanvasSize.width()*2;
        				newHeight = globalCanvasSize.height();
        			}
        			
        			// The source is copied onto a black ARGB canvas through a multiply filter, so
        			// it is tinted by the background colour before scaling.
        			Bitmap tempBitmap = Bitmap.createBitmap(backgroundBitmap.getWidth(), 
        													backgroundBitmap.getHeight(), 
        													Bitmap.Config.ARGB_8888);
        			Canvas bitmapCanvas = new Canvas(tempBitmap);
        			// The picked image ("12") is drawn untinted.
        			boolean bgColourFlag = !currentSettings.getBackgroundPattern().equals("12");
        			
        			if(bgColourFlag){
        				backgroundColorFilter =  new PorterDuffColorFilter(Integer.valueOf(currentSettings.getBackgroundColour()),PorterDuff.Mode.MULTIPLY);
        			}else{
        				// Multiplying by white leaves every channel unchanged, so the picked image
        				// keeps its own colours.
        				backgroundColorFilter = new PorterDuffColorFilter(Color.WHITE,PorterDuff.Mode.MULTIPLY);
        			}
        			backgroundPaint.setColorFilter(backgroundColorFilter);
        			bitmapCanvas.drawColor(Color.BLACK);
        			bitmapCanvas.drawBitmap(backgroundBitmap, 0, 0, backgroundPaint);
        			
                	// The scale ignores the source's aspect ratio and uses no filtering. The
                	// temporary copy is then recycled, because only the scaled bitmap is kept
                	// inside the drawable.
                	backgroundBitmap = Bitmap.createScaledBitmap(tempBitmap, newWidth, newHeight, false);
                	
               		tempBitmap.recycle();
               		backgroundDrawable = new BitmapDrawable(res,backgroundBitmap);
               		backgroundDrawable.setDither(true);
               		// The bounds match the scaled size, so drawFrame's translate alone decides
               		// which part is visible.
               		backgroundDrawable.setBounds(0, 0, newWidth, newHeight);
               		backgroundBitmap = null;
            	}catch (Throwable e){
            		e.printStackTrace();
            		currentSettings.setBackgroundPattern("1");
            	}
        	}
        }
        
		/**
		 * The first pass reads only the dimensions. The sample size then doubles while a further
		 * halving still covers the canvas in both directions. For a 4096 by 4096 image and a 1000
		 * by 1000 canvas, the scale reaches 4, giving about 1024 by 1024 pixels.
		 */
		private Bitmap decodeBitmapRes(int resourceID){
			BitmapFactory.Options optionsBounds = new BitmapFactory.Options();
			optionsBounds.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(res, resourceID, optionsBounds);

			int width_tmp = optionsBounds.outWidth, height_tmp = optionsBounds.outHeight;
			int scale = 1;
			
		    while(true){
		    	// The loop stops before either side would drop below the canvas size, so the
		    	// decoded image is never smaller than the screen because of subsampling.
		    	if(width_tmp / 2 < globalCanvasSize.width() || height_tmp / 2 < globalCanvasSize.height()){
		    		break;
		    	}
		    	width_tmp /= 2;
		    	height_tmp /= 2;
		    	scale *= 2;
		    }

		    BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inSampleSize = scale;
		    return BitmapFactory.decodeResource(res, resourceID, options);
		}
        
        private synchronized void regenerateAll(){
        	// The flag makes repeated calls before the next drawn frame do nothing. The method is
        	// synchronized with drawFrame, so a frame never sees a half-built array.
        	if (!regeneratingAll){
        		if(res == null){
        			res = getResources();
        		}
        		if(random == null){
        			random = new Random();
        		}
        		regeneratingAll = true;
            	currentSettings.init(prefs);
            	generateBackgroundGraphic();
            	oldScreen = mXOffset;
            	Flake.scrollSpeed = currentSettings.getScrollSpeed();
            	// Fills all 100 slots, not just the visible count, so later changes to the amount
            	// need no rebuild.
            	for(int i = 0; i < flakeArray.length; i++){
            		flakeArray[i] = new Flake(random, res);
            	}

        	}
        }

        /**
         * Changes are applied only while the engine is visible. The presetPref and randomizePref
         * keys are ignored, which also stops this listener's own presetPref write from being
         * handled again.
         */
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    		if(mVisible){
    			if(key.equals("presetPref") || key.equals("randomizePref")){
    				//do nothing
    			}else if(key.equals("regenerateResourcesFlag")){
    	        	mHandler.removeCallbacks(mDrawFrame);
    				Thread regenerateThread = new Thread(){
    					public void run() {
    						regenerateAll();
    						LiveWallpaperSettings.progressDialog.dismiss();
    						LiveWallpaperSettings.endPreferenceActivityHandler.post(LiveWallpaperSettings.endPreferenceActivityRunnable);
    						if(mVisible) mHandler.post(mDrawFrame);
        				}
    				};
    				regenerateThread.start();
    			}else if(LiveWallpaperSettings.applyingAllSettings){
    			}else{
					if(!LiveWallpaperSettings.applyingAllSettings){
    					LiveWallpaperSettings.editedSettings = true;
    					// Any single manual change marks the preset as custom, "0", both in the
    					// settings and in the preferences.
    					currentSettings.setPreset("0");
    					editor = prefs.edit();
    					editor.putString("presetPref", "0");
    					editor.commit();
    				}
            		boolean generateBGBitmap = false;
            		if(key.equals("backgroundPatternTypePref")){
                		// Stores any pattern except "12" and "0" directly. Those two are handled
                		// just below.
                		if(!(prefs.getString("backgroundPatternTypePref", "1").equals("12")) && !(prefs.getString("backgroundPatternTypePref", "1").equals("0"))){
                			currentSettings.setBackgroundPattern(prefs.getString("backgroundPatternTypePref", "1"));
                		}
                		// Patterns "12" and "0" are both run as "12", the picked image. "12" alone means the
                		// picker is still open and builds no bitmap; "0" (a saved pick) builds it.
                		if(prefs.getString("backgroundPatternTypePref", "1").equals("12") || prefs.getString("backgroundPatternTypePref", "1").equals("0")){
                			currentSettings.setBackgroundPattern("12");
                		}
                		if(prefs.getString("backgroundPatternTypePref", "1").equals("12")){
                			return;
                		}else{
                			generateBGBitmap=true;
                		}
	        		}
	        		if(key.equals("backgroundColourPref3")){
	        			currentSettings.setBackgroundColour(prefs.getString("backgroundColourPref3", "-12965717"));
	        			generateBGBitmap=true;
	        		}
	        		// Background rebuilds run inline when the launcher flag is set. Otherwise they
	        		// run on a worker thread with the loop stopped, and the thread reposts a frame
	        		// when done.
	        		if(generateBGBitmap){
	        			if(!usingLauncherPro){
		        			mHandler.removeCallbacks(mDrawFrame);
				        	Thread generateBGThread = new Thread(){
				        		public void run() {
				        			generateBackgroundGraphic();
				        			try {
				        				if(mVisible){
				        					mHandler.post(mDrawFrame);
				        				}
				        			} catch (Throwable e) {
				        				e.printStackTrace();
				        				try {
				        					mHandler.post(mDrawFrame);
				        				} catch (Throwable e2) {
				        					e2.printStackTrace();
				        				}
				        			}
				        		}
				        	};
				        	generateBGThread.start();
	        			}else{
	        				generateBackgroundGraphic();
	        			}
	        		}else{
	    				// The three flags choose how much to redo. A full flake rebuild takes
	    				// priority over physics, and physics over colours.
	    				boolean regenerateFlakes = false;
	    				boolean regenerateFlakePhysics = false;
	    				boolean regenerateFlakeColours = false;
	
	            		if(key.equals("snowflakesTypePref")){
	            			currentSettings.setSnowType(prefs.getString("snowflakesTypePref", "1"));
	            			regenerateFlakes = true;
	            		}if(key.equals("flakesColourPref3")){
	            			currentSettings.setFlakeColour(prefs.getString("flakesColourPref3", "-198657"));
	            			regenerateFlakeColours = true;
	            		}if(key.equals("flakesAlphaPref")){
	            			currentSettings.setOpacity(prefs.getInt("flakesAlphaPref", 1));
	            			regenerateFlakeColours = true;
	            		}
	            		// Changing the amount only moves the draw count, because all 100 flakes
	            		// already exist.
	            		if(key.equals("amountOfFlakesPref")){
	            			currentSettings.setAmountOfFlakes(prefs.getInt("amountOfFlakesPref", 1));
	            			
	            		}else{
	    	            	if(key.equals("sizeOfFlakesPref")){
	    	            		currentSettings.setMaxSize(prefs.getInt("sizeOfFlakesPref", 1));
	    	            		regenerateFlakes = true;
	    	            	}if(key.equals("physicsTypePref")){
	    	            		currentSettings.setPhysicsType(prefs.getString("physicsTypePref", "1"));
	    	            		regenerateFlakePhysics = true;
	    	            	}if(key.equals("speedOfFlakesPref")){
	    	            		currentSettings.setFlakeSpeed(prefs.getInt("speedOfFlakesPref", 1));
	    	            		regenerateFlakePhysics = true;
	    	            	}if(key.equals("sparkleTypePref")){
	    	            		currentSettings.setEffectMode(prefs.getString("sparkleTypePref", "0"));
	    	            		regenerateFlakeColours = true;
	    	            	}if(key.equals("sparkleSpeedPref")){
	    	            		// Adding one means a stored 0 becomes an effect speed of 1.
	    	            		currentSettings.setEffectSpeed(prefs.getInt("sparkleSpeedPref", 75)+1);
	    	            		regenerateFlakeColours = true;
	    	            	}if(key.equals("sparkleIntensityPref")){
	    	            		currentSettings.setEffectIntensity(prefs.getInt("sparkleIntensityPref", 75)+1);
	    	            		regenerateFlakeColours = true;
	    	            	}
	
	    					if(regenerateFlakes){
	    			        	mHandler.removeCallbacks(mDrawFrame);
	    						Thread flakeThread = new Thread(){
		    						public void run() {
			    						// The worker locks the engine, the same monitor that
			    						// drawFrame and regenerateAll hold, so no frame draws
			    						// while the array is replaced.
			    						synchronized (AndroidsEngine.this) {
			    						for(int i = 0; i < flakeArray.length; i++){
			    							flakeArray[i] = new Flake(random, res);
			    						}
			    						}
			    						if(mVisible) mHandler.post(mDrawFrame);
		    						}
	    						};
	    						flakeThread.start();
	    					}else if(regenerateFlakePhysics){
	    			        	mHandler.removeCallbacks(mDrawFrame);
	    				        Thread flakeThread = new Thread(){
	    				        	public void run() {
	    				        		synchronized (AndroidsEngine.this) {
	    				        		for(int i = 0; i < flakeArray.length; i++){
	    				        			// A slot that is still null gets a fresh flake instead
	    				        			// of re-initialised physics.
	    				        			if(flakeArray[i] != null){
	    				        				flakeArray[i].initialiseFlakePhysics(random);
	    				        			}else{
	    				        				flakeArray[i] = new Flake(random, res);
	    				        			}
	    				        		}
	    				        		}
	    				        		if(mVisible) mHandler.post(mDrawFrame);
	    				        	}
	    				        };
	    				        flakeThread.start();
	    					}else if(regenerateFlakeColours){
	    			        	mHandler.removeCallbacks(mDrawFrame);
	    				        Thread flakeThread = new Thread(){
	    				        	public void run() {
	    				        		synchronized (AndroidsEngine.this) {
	    				        		for(int i = 0; i < flakeArray.length; i++){
	    				        			if(flakeArray[i] != null){
	    				        				flakeArray[i].initialiseFlakeColours(random);
	    				        			}else{
	    				        				flakeArray[i] = new Flake(random, res);
	    				        			}
	    				        		}
	    				        		}
	    				        		if(mVisible) mHandler.post(mDrawFrame);
	    				        	}
	    				        };
	    				        flakeThread.start();
	    					}else{
	    	            	// The remaining keys take effect without any rebuild. Only one branch
	    	            	// can match, because each event carries a single key.
	    	            	if(key.equals("otherScrollSpeedPref2")){
	    	            		currentSettings.setWindSpeed(prefs.getBoolean("otherScrollSpeedPref2",false));
	    	            		// Resetting the reference offset keeps the next frame from
	    	            		// applying a drag collected under the old setting.
	    	            		oldScreen = mXOffset;
	    	            	}else if(key.equals("scrollSpeedPref")){
	    	            		currentSettings.setScrollSpeed(prefs.getInt("scrollSpeedPref",75));
	    	            		Flake.scrollSpeed = currentSettings.getScrollSpeed();
	    	            	}else if(key.equals("otherRefreshRatePref")){
	    	            		// The stored value plus one becomes the postDelayed delay in
	    	            		// milliseconds, so a stored 0 still gives a 1 ms delay.
	    	            		currentSettings.setUpdateSpeed(prefs.getInt("otherRefreshRatePref",30)+1);
	    	            	}
	    					}
	            		}
	        		}
    			}
			}
		}

        /**
         * Starts from the display metrics, then on API levels 14 to 16 overrides them with the raw
         * size through reflection, and from API 17 with the real size. If a reflective call fails,
         * the values from the earlier step are kept.
         */
        public void calculateGlobalCanvasSize() {
             DisplayMetrics realMetrics = new DisplayMetrics();
             display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
             display.getMetrics(realMetrics);

             int mWidthPixels = realMetrics.widthPixels;
             int mHeightPixels = realMetrics.heightPixels;

             if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17) {
                 try {
                     mWidthPixels = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                     mHeightPixels = (Integer) Display.class.getMethod("getRawHeight").invoke( display );
                 }catch (Exception ignored) {
                 }
             }
             if (Build.VERSION.SDK_INT >= 17) {
                 try {
                     Point realSize = new Point();
                     Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize); 
                     mWidthPixels = realSize.x;
                     mHeightPixels = realSize.y;
                 } catch (Exception e) {}
             }
             globalCanvasSize = new Rect(0,0,mWidthPixels,mHeightPixels);
             Log.e("Screen Size =====>", mWidthPixels+" : "+mHeightPixels);
        }
    }
}
