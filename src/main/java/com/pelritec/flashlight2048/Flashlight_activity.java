/*
 * Runs a flashlight screen: a sliding drawer switches the light on and off by sending FLASH_ON or
 * FLASH_OFF actions to Flashlight_service, and the screen's backgrounds, knob, battery icon and
 * text colours follow the light state. Two saved preferences drive it: "mainlight" decides whether
 * the light starts on at launch, and "ledsafety" starts a cycle of 120 s on and 10 s off, run by
 * two main-thread Handlers. A compass image follows orientation sensor events, a battery receiver
 * keeps a percentage for the battery icon, and a camera preview held by the Flashlight application
 * is attached when a CAMERA_ADDED broadcast arrives. Every third drawer open shows a
 * FuturisticAlert.
 */
package com.pelritec.flashlight2048;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.Method;
import java.util.Random;

public class Flashlight_activity extends Activity implements SensorEventListener{
    
	// camera
	private CameraPreview cameraView;

	//Action Constant
	private static final String ACTION_FLASH_ON="com.pelritec.flashlight2048.action.FLASH_ON";
	private static final String ACTION_FLASH_OFF="com.pelritec.flashlight2048.action.FLASH_OFF";

	// adview
	private AdView mAdView;

	/**
	 * Set by the NOT_AVAILABLE broadcast; once true, onResume, onPause and onDestroy no longer
	 * call startPreview, stopPreview or releaseCamera on the camera view.
	 */
	private boolean notAvailable;

	//Service Intent
	private Intent serviceIntent;

	private BroadcastReceiver receiver;

	// led states
	private boolean isFlashOn;
	/**
	 * Read from the "ledsafety" preference in init and changed by the safety button, which saves
	 * it again.
	 */
	private boolean isSafetyOn;
	/**
	 * Only decides the light state at launch; toggling it from the settings changes the icon and
	 * the preference but not the current light.
	 */
	private boolean isMainlightOn;

	// battery data
	private BatteryChangeBroadcastReceiver mBatteryLevelReceiver;
	/**
	 * Stays 0 until the first battery broadcast, so the lowest battery icon is shown until then.
	 */
	private int batteryPercentage;

	// measure taps count
	private int futuristicCounter;
	/**
	 * False means the next alert comes from alert_1; true means it comes from alert_2.
	 */
	private boolean futuristic_check;
	/**
	 * Marks which alert_2 indexes have already been shown, so they are not repeated until every
	 * entry is true.
	 */
	private boolean[] seenAlerts;

	// safety variables
	private Handler turnOffHandler;
	private Handler turnOnHandler;
	/**
	 * Kept as a field so the drawer-open listener can re-post it; it is null until turnLedSafetyOn
	 * first runs.
	 */
	private Runnable turnOffRunnable;

	// Compass views and variables
	private SensorManager compass;
	private ImageView compassView;
	/**
	 * Angle the compass image was last rotated to, used as the start of the next rotation.
	 */
	private float currentDegree;


	private boolean isSettingsOpen;

	// UI variables
	private ImageButton led, battery,
	sett_light, sett_safety, settingsButton ;
	private ImageView bg;
	private RelativeLayout layoutbg;
	private SlidingDrawer slider;

	private Bitmap knobOnBitmap, knobOffBitmap,
	bgOnBitmap,bgOffBitmap, arrow;

	private FrameLayout preview;

	private RelativeLayout settView;

	/**
	 * Counts onResume calls; the first one, which follows onCreate, does not start the preview.
	 */
	private int counter;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		// One Intent is reused for every service call; turnOnFlash and turnOffFlash only change
		// its action before each start.
		serviceIntent=new Intent(this,Flashlight_service.class);
		//initialize views, settings, sensors and all logic
		init();

		counter=0;

		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction("CAMERA_ADDED");
		intentFilter.addAction("NOT_AVAILABLE");
		// On CAMERA_ADDED the preview frame is emptied before the application's stored
		// CameraPreview is added, so a repeated broadcast never leaves two previews in it.
		receiver=new BroadcastReceiver() {		
			@Override
			public void onReceive(final Context context, final Intent intent) {
				final String action=intent.getAction();
				if(action.equals("CAMERA_ADDED")){
					//getcamera view
					cameraView=((Flashlight)getApplication()).getCameraPreview();
					preview.removeAllViews();
					preview.addView(cameraView);
				}

				if(action.equals("NOT_AVAILABLE")){
					notAvailable=true;
				}
			}
		};
		registerReceiver(receiver, intentFilter);

	}


	/**
	 * Preferences must be read before the drawables are set, since both the knob and the settings
	 * icons depend on them, and the views must exist before any of the later steps touch them.
	 */
	private void init(){

		// led states from preferences
		final SharedPreferences SP=getSharedPreferences("prefs", MODE_PRIVATE);
		isSafetyOn=SP.getBoolean("ledsafety",false);
		isMainlightOn=SP.getBoolean("mainlight",true);

		// initialize views
		initViews();

		// initialize sensors
		registerSensors();

		//initialize ads
		initAds();

		//init Drawables
		initDrawables();

		//init the drawable
		if(isMainlightOn){
			isFlashOn=true;
			turnOnFlash();
			setOnDrawables();
			// The drawer listeners are attached only at the end of init, so this open does not run
			// onDrawerOpened; the light was already switched on just above.
			slider.open();
		}else{
			isFlashOn=false;
			setOffDrawables();
		}

		// The first off event comes 120 s after launch; if the light is off then, turnOffRunnable
		// does nothing.
		if(isSafetyOn){
			turnLedSafetyOn();
		}

		//initialize the action listeners
		addActionListeners();
	}

	/**
	 * Keeps the screen awake while the light is on; turnOffFlash clears the same flag.
	 */
	private void turnOnFlash(){
		serviceIntent.setAction(ACTION_FLASH_ON);
		startService(serviceIntent);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void turnOffFlash(){
		serviceIntent.setAction(ACTION_FLASH_OFF);
		startService(serviceIntent);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void registerSensors(){

		//compass
		compass=(SensorManager)getSystemService(SENSOR_SERVICE);

		//battery thread
		// The receiver is registered from a worker thread, but without a handler its onReceive is
		// still delivered on the main thread.
		final Thread thread=new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized(this){
					mBatteryLevelReceiver=new BatteryChangeBroadcastReceiver();
					registerReceiver(mBatteryLevelReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
				}
			}
		});

		thread.start();
	}

	/**
	 * Can run before the background scaling in initDrawables ends, in which case the unscaled
	 * bitmaps are shown until that thread posts the scaled ones.
	 */
	private void setOnDrawables(){
		layoutbg.setBackgroundColor(Color.parseColor("#140d0d"));
		bg.setImageBitmap(bgOnBitmap);
		changeBatteryDrawables();
		led.setImageBitmap(knobOnBitmap);
		settingsButton.setImageDrawable(getResources().getDrawable(R.drawable.settings_on));
		if(isSafetyOn){
			sett_safety.setImageResource(R.drawable.on_on);
		}else{
			sett_safety.setImageResource(R.drawable.on_off);
		}
		if(isMainlightOn){
			sett_light.setImageResource(R.drawable.on_on);
		}else{
			sett_light.setImageResource(R.drawable.on_off);
		}
		changeTextColor();
	}

	private void setOffDrawables(){

		layoutbg.setBackgroundColor(Color.parseColor("#120e16"));
		bg.setImageBitmap(bgOffBitmap);
		changeBatteryDrawables();
		led.setImageBitmap(knobOffBitmap);
		settingsButton.setImageDrawable(getResources().getDrawable(R.drawable.settings_off));

		if(isSafetyOn){
			sett_safety.setImageResource(R.drawable.off_on);
		}else{
			sett_safety.setImageResource(R.drawable.off_off);
		}
		if(isMainlightOn){
			sett_light.setImageResource(R.drawable.off_on);
		}else{
			sett_light.setImageResource(R.drawable.off_off);
		}
		changeTextColor();
	}

	private void addActionListeners(){
		futuristicCounter=0;
		// Both the counter and the seen list restart whenever the listeners are attached.
		seenAlerts=new boolean[5];
		slider.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

			@Override
			public void onDrawerOpened() {
				isFlashOn=true;
				setOnDrawables();
				turnOnFlash();
				// With safety on, every open starts a fresh 120 s timer in place of the old ones.
				if(isSafetyOn){
					turnOnHandler.removeCallbacksAndMessages(null);
					turnOffHandler.removeCallbacksAndMessages(null);
					turnOffHandler.postDelayed(turnOffRunnable, 120*1000);
				}
				futuristicCounter++;
				// Counts opens: the 3rd, 6th, 9th and later multiples each show an alert.
				if(futuristicCounter%3==0) showFuturisticAlert();
			}
		});

		slider.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

			@Override
			public void onDrawerClosed() {
				isFlashOn=false;
				setOffDrawables();
				turnOffFlash();
				// Closed during a safety rest, the light is not turned back on.
				if(isSafetyOn) turnOnHandler.removeCallbacksAndMessages(null);
			}

		});

		// ADD SETTINGS LIsteners
		addSettingsListeners();
	}

	private void addSettingsListeners(){
		settingsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				if(isSettingsOpen){
					settView.setVisibility(View.INVISIBLE);
					isSettingsOpen=false;
				}else{
					settView.setVisibility(View.VISIBLE);
					isSettingsOpen=true;
				}
			}
		});

		sett_light.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				// Each state pair has its own icon: the first part follows the light (on/off), the
				// second the setting, e.g. light on with main light now disabled gives on_off.
				if(isMainlightOn){
					isMainlightOn=false;
					if(isFlashOn){
						sett_light.setImageDrawable(getResources().getDrawable(R.drawable.on_off));
					}else{
						sett_light.setImageDrawable(getResources().getDrawable(R.drawable.off_off));
					}
				}else{
					isMainlightOn=true;
					if(isFlashOn){
						sett_light.setImageDrawable(getResources().getDrawable(R.drawable.on_on));
					}else{
						sett_light.setImageDrawable(getResources().getDrawable(R.drawable.off_on));
					}
				}

				//Save in preferences
				final SharedPreferences SP=getSharedPreferences("prefs", MODE_PRIVATE);
				final SharedPreferences.Editor prefEditor=SP.edit();
				prefEditor.putBoolean("mainlight",isMainlightOn);
				// commit writes synchronously, so the value is on disk before the click returns.
				prefEditor.commit();
			}
		});

		sett_safety.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				// Turning safety off removes every pending on and off post, so the light stays as
				// it is.
				if(isSafetyOn){
					isSafetyOn=false;
					//disable safety
					turnOnHandler.removeCallbacksAndMessages(null);
					turnOffHandler.removeCallbacksAndMessages(null);
					if(isFlashOn){
						sett_safety.setImageDrawable(getResources().getDrawable(R.drawable.on_off));
					}else{
						sett_safety.setImageDrawable(getResources().getDrawable(R.drawable.off_off));
					}
				}else{
					isSafetyOn=true;
					//enable safety
					turnLedSafetyOn();
					if(isFlashOn){
						sett_safety.setImageDrawable(getResources().getDrawable(R.drawable.on_on));
					}else{
						sett_safety.setImageDrawable(getResources().getDrawable(R.drawable.off_on));
					}
				}

				//Save in preferences
				final SharedPreferences SP=getSharedPreferences("prefs", MODE_PRIVATE);
				final SharedPreferences.Editor prefEditor=SP.edit();
				prefEditor.putBoolean("ledsafety",isSafetyOn);
				prefEditor.commit();
			}
		});
	}

	/**
	 * First call after a reset picks any alert_1 entry; later calls pick unseen alert_2 entries.
	 * With five alert_2 entries this means opens 3 (alert_1), then 6, 9, 12, 15 and 18 (alert_2);
	 * after 18 everything resets and open 21 shows alert_1 again.
	 */
	private void showFuturisticAlert(){
		final Resources res=getResources();
		String alertText;
		if(futuristic_check){
			final String[] alerts=res.getStringArray(R.array.alert_2);
			final Random rgenerator=new Random();
			int rand=rgenerator.nextInt(alerts.length);
			// Redraws random indexes until it hits one not yet shown, so the last pick may take
			// several draws.
			while(seenAlerts[rand]){
				rand=rgenerator.nextInt(alerts.length);
			}
			alertText=alerts[rand];
			seenAlerts[rand]=true;
			boolean isAllTrue=true;
			for(int i=0;i<seenAlerts.length;i++){
				if(!seenAlerts[i]){
					isAllTrue=false;
				}
			}
			// Once every index is seen, the list, the flag and the open counter all reset,
			// starting the sequence over.
			if(isAllTrue){
				for(int i=0;i<seenAlerts.length;i++)
					seenAlerts[i]=false;
				futuristic_check=false;
				futuristicCounter=0;
			}
		}else{
			final String[] alerts=res.getStringArray(R.array.alert_1);
			final Random rgenerator=new Random();
			alertText=alerts[rgenerator.nextInt(alerts.length)];
			futuristic_check=true;
		}
		final FuturisticAlert alert=new FuturisticAlert(Flashlight_activity.this,alertText);
		alert.show();

	}

	private void changeTextColor(){
		if(isFlashOn){
			((TextView) findViewById(R.id.textview)).setTextColor(Color.parseColor("#908fff"));
			((TextView) findViewById(R.id.textView1)).setTextColor(Color.parseColor("#908fff"));
			((TextView) findViewById(R.id.textView2)).setTextColor(Color.parseColor("#908fff"));
			((TextView) findViewById(R.id.digitalClock1)).setTextColor(Color.parseColor("#908fff"));
		}else{
			((TextView) findViewById(R.id.textview)).setTextColor(Color.parseColor("#ff1bdf"));
			((TextView) findViewById(R.id.textView1)).setTextColor(Color.parseColor("#ff1bdf"));
			((TextView) findViewById(R.id.textView2)).setTextColor(Color.parseColor("#ff1bdf"));
			((TextView) findViewById(R.id.digitalClock1)).setTextColor(Color.parseColor("#ff1bdf"));
		}
	}

	// Init Views
	private void initViews(){
		layoutbg=(RelativeLayout)findViewById(R.id.layoutbg);
		bg=(ImageView)findViewById(R.id.background);
		battery=(ImageButton)findViewById(R.id.batteryView);
		led=(ImageButton)findViewById(R.id.handle);
		settingsButton=(ImageButton)findViewById(R.id.settingsButton);
		slider=(SlidingDrawer)findViewById(R.id.slidingDrawer1);
		sett_light=(ImageButton)findViewById(R.id.set_mainlight);
		sett_safety=(ImageButton)findViewById(R.id.set_safety);
		compassView=(ImageView)findViewById(R.id.compass);
		preview=(FrameLayout)findViewById(R.id.cameraview);
		preview.setVisibility(View.INVISIBLE);
		settView=(RelativeLayout)findViewById(R.id.settingsView);
		settView.setVisibility(View.INVISIBLE);
		isSettingsOpen=false;

		// set Fonts
		final Typeface tf=Typeface.createFromAsset(getAssets(), "digital.ttf");
		((TextView) findViewById(R.id.textview)).setTypeface(tf);
		((TextView) findViewById(R.id.textView1)).setTypeface(tf);
		((TextView) findViewById(R.id.textView2)).setTypeface(tf);
		((TextView) findViewById(R.id.digitalClock1)).setTypeface(tf);

	}

	// Init Drawables
	private void initDrawables(){
		knobOffBitmap=((BitmapDrawable)getResources().getDrawable(R.drawable.knob_off)).getBitmap();

		knobOnBitmap=((BitmapDrawable)getResources().getDrawable(R.drawable.knob_on)).getBitmap();

		bgOffBitmap=((BitmapDrawable)getResources().getDrawable(R.drawable.bg_off)).getBitmap();

		bgOnBitmap=((BitmapDrawable)getResources().getDrawable(R.drawable.bg_on)).getBitmap();

		arrow=((BitmapDrawable)getResources().getDrawable(R.drawable.arrow)).getBitmap();

		final Runnable runnableBitmaps=new Runnable() {
			@Override
			public void run() {
				// The factor makes the off background exactly as wide as the screen, and every
				// other bitmap is scaled by the same factor so their proportions to it stay the
				// same.
				final float myFactor=getBitmapScalingFactor(bgOffBitmap);
				knobOnBitmap=scaleBitmap(knobOnBitmap,myFactor);
				knobOffBitmap=scaleBitmap(knobOffBitmap,myFactor);
				bgOnBitmap=scaleBitmap(bgOnBitmap,myFactor);
				bgOffBitmap=scaleBitmap(bgOffBitmap,myFactor);
				arrow=scaleBitmap(arrow,myFactor);
				// Views can only be changed on the UI thread, so the scaled bitmaps are applied
				// there; the choice uses isMainlightOn, which matches isFlashOn at launch.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(isMainlightOn){
							led.setImageBitmap(knobOnBitmap);
							bg.setImageBitmap(bgOnBitmap);
						}else{
							led.setImageBitmap(knobOffBitmap);
							bg.setImageBitmap(bgOffBitmap);
						}
					}
				});
				
			}
		};
		new Thread(runnableBitmaps).start();
	}

	/**
	 * Both sides are truncated to int, e.g. a 101 x 33 bitmap with factor 1.5 becomes 151 x 49.
	 */
	private Bitmap scaleBitmap(final Bitmap bm,final float factor) {
		final int newheight=(int)(bm.getHeight()*factor);
		final int newwidth=(int)(bm.getWidth()*factor);
		return Bitmap.createScaledBitmap(bm, newwidth, newheight, true);
	} 

	//Get Width
	private int getWidth() {
		final WindowManager w=this.getWindowManager();
		final Display d=w.getDefaultDisplay();
		final DisplayMetrics metrics=new DisplayMetrics();
		d.getMetrics(metrics);
		int width=metrics.widthPixels;
		// On API 14 to 16 the width is read through getRawWidth by reflection; if that call fails,
		// the metrics width already stored is kept.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH&&Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1){
			try{
				final Method mGetRawW=Display.class.getMethod("getRawWidth");
				width=(Integer)mGetRawW.invoke(d);
			}catch(final Exception e){
			}
		}
		// From API 17 getRealSize gives the full display size, system bars included; a failure
		// again leaves the previous width.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1){
			try{
				final Point realSize=new Point();
				Display.class.getMethod("getRealSize", Point.class).invoke(d,realSize);
				width=realSize.x;
			}catch(final Exception e){
			}
		}
		return width;
	}

	/**
	 * E.g. a 1080 px wide display and a 720 px background give 1080/720 = 1.5.
	 */
	private float getBitmapScalingFactor(final Bitmap bgBitmap){
		final int displayWidth=getWidth();
		return (float)displayWidth/bgBitmap.getWidth();
	}


	@Override
	public void onAccuracyChanged(final Sensor sensor, final int accuracy) {

	}

	/**
	 * The four ranges do not overlap, so exactly one icon is set: above 75 gives 100, 51 to 75
	 * gives 75, 26 to 50 gives 50, and 25 or less gives 25; e.g. 60 shows the 75 icon.
	 */
	private void changeBatteryDrawables(){
		if(isFlashOn){
			if(batteryPercentage>75)
				battery.setImageDrawable(getResources().getDrawable(R.drawable.battery_100_on));
			if(batteryPercentage>50&&batteryPercentage<=75)
				battery.setImageDrawable(getResources().getDrawable(R.drawable.battery_75_on));
			if(batteryPercentage>25&&batteryPercentage<=50)
				battery.setImageDrawable(getResources().getDrawable(R.drawable.battery_50_on));
			if(batteryPercentage<=25)
				battery.setImageDrawable(getResources().getDrawable(R.drawable.battery_25_on));
		}else{
			if(batteryPercentage>75)
				battery.setImageDrawable(getResources().getDrawable(R.drawable.battery_100_off));
			if(batteryPercentage>50&&batteryPercentage<=75)
				battery.setImageDrawable(getResources().getDrawable(R.drawable.battery_75_off));
			if(batteryPercentage>25&&batteryPercentage<=50)
				battery.setImageDrawable(getResources().getDrawable(R.drawable.battery_50_off));
			if(batteryPercentage<=25)
				battery.setImageDrawable(getResources().getDrawable(R.drawable.battery_25_off));
		}
	}

	//Battery BroadcastReceiver
	public class BatteryChangeBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final int batteryLevel=intent.getIntExtra("level", 0);
			final int maxLevel=intent.getIntExtra("scale", 0);
			// The level is turned into a percentage of the scale, e.g. level 45 of scale 50 gives
			// 0.9 * 100 = 90, which shows the 100 icon.
			batteryPercentage=(int)(((float)batteryLevel/maxLevel)*100);
			changeBatteryDrawables();
		}
	}

	//ADMOB
	private void initAds(){
		//ADMOB
		mAdView=(AdView)findViewById(R.id.adView);


		final AdRequest adRequest=new AdRequest.Builder()
		.build();
		mAdView.loadAd(adRequest);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mAdView.resume();
		compass.registerListener(this, compass.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
		//Start it
		if(++counter>1){
			if(cameraView!=null){
				if(!notAvailable){
					cameraView.startPreview();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mAdView.pause();
		compass.unregisterListener(this);
		if(!notAvailable){
			if(cameraView!=null){
				cameraView.stopPreview();
			}
		}
		// With the light off the activity finishes when it leaves the foreground; with the light
		// on it stays alive so the light keeps running.
		if(!isFlashOn){
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		//Release and stop it
		if(!notAvailable){
			// The preview is stopped before the camera is released.
			if(cameraView!=null){
				cameraView.stopPreview();
				cameraView.releaseCamera();
			}
		}

		// Both receivers were registered in onCreate, and the compass is unregistered here as well
		// as in onPause.
		unregisterReceiver(mBatteryLevelReceiver);
		unregisterReceiver(receiver);
		compass.unregisterListener(this);
		
		if(turnOffHandler!=null) turnOffHandler.removeCallbacksAndMessages(null);
		if(turnOnHandler!=null) turnOnHandler.removeCallbacksAndMessages(null);

		if(serviceIntent!=null) stopService(serviceIntent);

		mAdView.destroy();
		
		finish();
	}

	@Override
	public void onSensorChanged(final SensorEvent event) {
		// values[0] of the orientation sensor is the azimuth in degrees, rounded to whole degrees
		// here.
		final float degree=Math.round(event.values[0]);
		// Rotates around the image centre from the last angle to the negative azimuth, so the
		// image turns against the device; e.g. azimuth 90 rotates it to -90. setFillAfter keeps
		// that angle after the 210 ms run.
		final RotateAnimation ra=new RotateAnimation(currentDegree,-degree,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,0.5f);
		ra.setDuration(210);
		ra.setFillAfter(true);
		compassView.startAnimation(ra);
		currentDegree=-degree;
	}

	private void turnLedSafetyOn(){
		// New Handlers are made on each call, on the calling main thread, so their runnables run
		// there as well.
		turnOffHandler=new Handler();
		turnOnHandler=new Handler();

		final Runnable turnOnRunnable=new Runnable() {

			@Override
			public void run() {
				isFlashOn=true;
				turnOnFlash();
				setOnDrawables();
				// After 10 s off, the light comes back and the next 120 s off timer is queued,
				// closing the loop with turnOffRunnable.
				if(turnOffRunnable!=null)
					turnOffHandler.postDelayed(turnOffRunnable, 120*1000);
			}
		};

		turnOffRunnable=new Runnable() {
			@Override
			public void run() {
				// Does nothing if the light is already off, e.g. after the drawer was closed, so
				// no automatic re-enable is scheduled and the cycle stops until the drawer opens.
				if(isFlashOn){
					isFlashOn=false;
					turnOffFlash();
					setOffDrawables();
					// Only the on timer is queued here; the next off timer is queued by
					// turnOnRunnable, so only one of the two is pending at a time.
					turnOnHandler.postDelayed(turnOnRunnable, 10*1000);
				}
			}
		};

		// Posting from a worker thread still queues the runnable on the Handler's main-thread
		// queue, so the first off event comes 120 s after this call.
		final Thread thread=new Thread(new Runnable(){
			@Override
			public void run() {
				turnOffHandler.postDelayed(turnOffRunnable, 120*1000);	
			}
		});
		thread.start();
	}
}
