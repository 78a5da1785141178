package com.pelritec.flashlight2048;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.util.List;

/**
 * Service that opens the camera once in onCreate, holds a partial wake lock for its whole life and
 * switches the flash on the FLASH_ON and FLASH_OFF actions.
 */
public class Flashlight_service extends Service{
	
	//service functionality : turn camera flash on and off, and restart it on some devices
	//when the phone gets locked while the flash is on
	
	public Camera mCamera;
	private CameraPreview mPreview;
	private Parameters params;
	//for notification in bar
	private Notification barNotif;
	
	private static final String ACTION_FLASH_ON = "com.pelritec.flashlight2048.action.FLASH_ON";
	private static final String ACTION_FLASH_OFF = "com.pelritec.flashlight2048.action.FLASH_OFF";
	//sharef preferences to write values into memory
	private SharedPreferences SP;
	//wake lock is the ability to keep phone working while screen off (service needs it)
	private WakeLock wl; 
	//boolean variables
	private boolean firstRun;
	private boolean torchSupported;
	private boolean torchMode;
	private LockReceiver mLockManager;
	
	
	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		
		if (intent == null) return START_STICKY; //a sticky restart brings no intent
		String action =intent.getAction();
		if (action.equals(ACTION_FLASH_ON)){
			startFlash();
			createNotification();
			// The screen receiver is registered only while the flash is on. FLASH_OFF and
			// onDestroy unregister the one held in mLockManager.
			mLockManager = new LockReceiver();
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
	        filter.addAction(Intent.ACTION_SCREEN_OFF);
	        //register receiver for lock manager service
	        //only for the service that is currently running
	        registerReceiver(mLockManager, filter);
	        
		}
		if (action.equals(ACTION_FLASH_OFF)){
			stopFlash();
			// Removes the notification that createNotification posted with startForeground.
			stopForeground(true);
			unregisterReceiver(mLockManager);
		}
		return START_STICKY;
	}
	
	public void onCreate() {
		 
		 super.onCreate();
		 // Must run before the first-run check, because isTorchSupported and params depend on
		 // mCamera being opened here.
		 initCamera();
		 //wake lock
		 PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
         wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Flashlight");
         // Acquired once per service instance and released in onDestroy, so the CPU keeps running
         // while the screen is off.
         wl.acquire();
         //sharef preferences
         SP = getSharedPreferences("prefs",MODE_PRIVATE);  
          
         // All three default to true, so until the first run has been recorded, flash and torch
         // mode are assumed.
         firstRun =SP.getBoolean("firstRun", true); //first time/ after install (else we might to unnecessary checks)
         torchSupported = SP.getBoolean("torchSupported", true); //does camera support flash
         torchMode = SP.getBoolean("torchMode", true); //does camera support the torch flash mode
         
        //first time runned up; a camera in use tells nothing of its flash, so that run is not recorded
        if (firstRun && mCamera != null){
        	//check if torch is supported
        	
        	if (isTorchSupported()){
        		SP= getSharedPreferences("prefs",MODE_PRIVATE);
    			Editor prefEditor = SP.edit();
    			prefEditor.putBoolean("firstRun", false);
    			prefEditor.putBoolean("torchSupported", true);
        		//if torch is supported theres 2 options , torch mode is supported or firing mode (flash is on while capturing)
        		if (params.getSupportedFlashModes().contains(Parameters.FLASH_MODE_TORCH)){
        			prefEditor.putBoolean("torchMode", true);
        		}
        		else{
        			prefEditor.putBoolean("torchMode", false);
        		}
        		// torchMode is refreshed from these writes, so this instance uses what the camera reports.
        		prefEditor.commit();
        		torchMode = SP.getBoolean("torchMode", true);
        	}
        	//first time and flash is not supported
        	else{
        		FlashError();
        		SP= getSharedPreferences("prefs",MODE_PRIVATE);
    			Editor prefEditor = SP.edit();
        		prefEditor.putBoolean("firstRun", false);
        		prefEditor.putBoolean("torchSupported", false);
        		prefEditor.commit();
        		// From now on, startFlash goes straight to FlashError.
        		torchSupported = false;
        	}
        }
         
	 }
		 
	
	//starting torch
	private void startFlash(){
		
		if(torchSupported){
	    if (mCamera != null){
	    	turnOnFlash();
	    	
	    }
	    //camera not available - cannot be started
	    else{
	    	Intent i = new Intent("NOT_AVAILABLE");
	    	sendBroadcast(i);
	    }
		}
		//camera doesnt support any type of flash
		else
		{
			FlashError();
		}
	}
	
	//turn on actually
	private void turnOnFlash(){
          
		// Without torch mode, FLASH_MODE_ON is set and an autofocus run is started. Its callback
		// does nothing.
		if (torchMode){
			params.setFlashMode(Parameters.FLASH_MODE_TORCH);
		}
		else{
			mCamera.autoFocus(new AutoFocusCallback() {
 			
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					
				}
 		});
			params.setFlashMode(Parameters.FLASH_MODE_ON);
		}
		// Changes to params take effect only when passed back through setParameters.
		mCamera.setParameters(params);
      
    }
	

	public boolean isTorchSupported() {
        if (mCamera == null) {
            return false;
        }
        //try to get parameters
        Parameters parameters = mCamera.getParameters();
        // A null flash mode means the camera reports no flash.
        if (parameters.getFlashMode() == null) {
            return false;
        }
 
        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        // A list holding only "off" counts as no flash.
        if ((supportedFlashModes == null) || (supportedFlashModes.isEmpty()) || ((supportedFlashModes.size() == 1) && (supportedFlashModes.get(0).equals(Parameters.FLASH_MODE_OFF)))) {
            return false;
        }
        return true;
    }

	//off mode
	private void stopFlash(){	

	    if (mCamera != null){
	  
	    // Reuses the params cached in initCamera, so other settings stay as they were read then.
	    params.setFlashMode(Parameters.FLASH_MODE_OFF); //stop using flash

        mCamera.setParameters(params);
	    }
    }
	
	
	//creating a notification so that service will keep on going in the bg until closed
	private void createNotification(){
		
		//introduce notification variables 
		Context context = getApplicationContext();
		Intent ourIntent = new Intent(context,Flashlight_activity.class);
		// If the activity is already on top, it is reused instead of stacked again.
		ourIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendInt = PendingIntent.getActivity(context, 0, ourIntent  , 0);     
				
		NotificationCompat.Builder mBuilder =	new NotificationCompat.Builder(context) 
        .setSmallIcon(R.drawable.ic_launcher)
        .setAutoCancel(true)
        .setContentTitle("Flashlight")
        .setContentIntent(pendInt)
        .setOngoing(true)
        .setContentText("click to return");
		barNotif = mBuilder.build();
		
		// Notification id 1. Running in the foreground keeps the service alive while the flash is
		// on.
		startForeground(1, barNotif); 
		
		
	}
	
	//stop service when resource is free 
		public void onDestroy(){
	        //releasing required resources
			wl.release();
	        stopForeground(true);
	        try{ //receiver may not be registered
	        	unregisterReceiver(mLockManager);
	        }
	        catch (Exception e){
	        	
	        }
	        //free the camera for other apps
	        if (mCamera != null) mCamera.release();
	    }
		
		private void initCamera(){
		       //Camera action
	        
	        //if the phone has a camera
	        if (checkCameraHardware()){
	            //try to access camera
	             mCamera = getCameraInstance(this);
	             //if camera was made available
	             if (mCamera != null){
	                     mPreview = new CameraPreview(this, mCamera); //initiate camera preview
	                     
	                     
	                     params = mCamera.getParameters();
	                     // Rotates the preview 90 degrees for portrait display.
	                     mCamera.setDisplayOrientation(90);  //turn the displaying screen 
	                     mCamera.startPreview(); //show preview
	                     //hand the preview to the application
	                     ((Flashlight)getApplication()).setCameraPreview(mPreview);
	                     //alert that camera is available
	                     Intent i = new Intent("CAMERA_ADDED");
	                     sendBroadcast(i);
	             }
	             //camera isnt available, cant be used for flash
	             else
	             {
	            	 Intent i = new Intent("NOT_AVAILABLE");
		             sendBroadcast(i);
	            	 Toast.makeText(this, "Can't use flash, Camera is not available (in use or does not exist)", Toast.LENGTH_LONG).show();
	             }
	        }
		}
		/**
		 * Opens the first back-facing camera. Returns null after a toast on failure, so callers
		 * must check for null.
		 */
		public static Camera getCameraInstance(Context context){
		        Camera camera = null;
		        //try to open camera
		        try{
		                camera = Camera.open();
		        }
		        catch(Exception e){
		                //alert that cant access the camera
		        	Toast.makeText(context, "Can't use flash, Camera is not available (in use or does not exist)", Toast.LENGTH_LONG).show();
		        }
		        return camera;
		}
		
		private boolean checkCameraHardware(){
	        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
	                //camera feature exists
	                return true;
	        }
	        else
	        {
	         //camera feature does not exist
	                return false;
	        }
		}
		
		//RECEIVER
		//we need this to iterupt when phone is locked while on 
		public class LockReceiver extends BroadcastReceiver{

	        @Override
	        public void onReceive(Context context, Intent intent) {
	        	
	            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
	            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	            boolean locked = km.inKeyguardRestrictedInputMode();
	            String manufacturer = Build.MANUFACTURER;
	            //if lockscreen
	                if(!pm.isScreenOn() && locked){
	                	//HTC DEVICES
	                    if(manufacturer.equals("HTC"))
	                    {
	                    	if (torchSupported){
	                    		//release camera and init it after
	                    		try{
                				// Releases the camera, reopens it and turns the flash on again
                				// with fresh parameters. Any exception is swallowed.
                				mCamera.release();
	                            initCamera();
	                            startFlash();
	                    		}
	                    		catch (Exception e){
	                    			
	                    		}
	                    	}
	                    }
	                
	            }
	        }
	 
	}
		/**
		 * Does nothing.
		 */
		private void FlashError() {
		}
		
}
