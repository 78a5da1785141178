package com.pelritec.flashlight2048;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

/**
 * Widget whose button starts the flashlight service with FLASH_ON or FLASH_OFF and swaps the
 * button image.
 */
public class MyWidgetProvider extends AppWidgetProvider{
	
    private static final String ACTION_CLICK = "com.pelritec.flashlight2048.BUTTON_CLICK";
    private static final String ACTION_UPDATE ="com.pelritec.flashlight2048.IMAGE_UPDATE";
    
    private static final String ACTION_FLASH_ON = "com.pelritec.flashlight2048.action.FLASH_ON";
	private static final String ACTION_FLASH_OFF = "com.pelritec.flashlight2048.action.FLASH_OFF";
	
	private Intent intentService;
	//to switch button image (when pressing, on will be turned on..); static, as Android makes a
	//new receiver for every broadcast
	private static boolean flashOn;
	public static int counter = 0;
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	
    	 super.onUpdate(context, appWidgetManager, appWidgetIds);
    	 //go over all id's  dimension  
    	 for (int i = 0; i < appWidgetIds.length; i++) {
    		 	
    		 	//get the widget layout
    	        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
	            //button on click
	            Intent nextIntent = new Intent(context, MyWidgetProvider.class);
	            nextIntent.setAction(ACTION_CLICK);
	            nextIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
	            // Request code 0 with FLAG_UPDATE_CURRENT gives every widget instance the same
	            // PendingIntent, so the extra holds the last id written.
	            PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	            //set the click action of the button
	            rv.setOnClickPendingIntent(R.id.widgetBtn, refreshPendingIntent);

	            //actually only updating instance 
	            appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
    	 }
    }
    
    public void onReceive(Context context, Intent intent) {
    	
    	//if broadcast about update of image (pressing on and off)
        if (intent.getAction().equals(ACTION_UPDATE)) {
        	
		        // The image shows the state before the toggle.
		        toggleButtonImage(flashOn,intent,context);
	    		flashOn = !flashOn;
	       }
		        
	
    	//if broadcast about function of turning on off
   	   if (intent.getAction().equals(ACTION_CLICK)) {
   		   //get widget view
   		   RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
   		   if (intentService == null) {
   			   intentService = new Intent(context, Flashlight_service.class);
   		   }
   		  if (flashOn){
   			   
   			//stop service if it is on 		 
   			intentService.setAction(ACTION_FLASH_OFF);
	   	   	context.startService(intentService);
   		   }
   		   else
   		   {
   			  //else start service
   			intentService.setAction(ACTION_FLASH_ON);
   			context.startService(intentService);
   		   }
   		   //from on to off and vice versa
   		   flashOn = !flashOn;
   		 // Shows the image for the new state.
   		 toggleButtonImage(flashOn, intent, context);
   	   
			 // Built with the service class, not the provider.
			 ComponentName watchWidget = new ComponentName(context, Flashlight_service.class);
			AppWidgetManager.getInstance(context).updateAppWidget(watchWidget, remoteViews);
   	   }
        
        // Lets the base class dispatch the standard widget actions, such as update, to onUpdate.
        super.onReceive(context, intent);
    }
    
    private static void toggleButtonImage(boolean flash,Intent intent,Context context) {
    	  Bundle extras = intent.getExtras();
	      // Does nothing when the intent has no extras. Click intents carry EXTRA_APPWIDGET_ID, so
	      // they always have extras.
	      if (extras != null) {
	        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            if (flash)
            {
            	remoteViews.setImageViewResource(R.id.widgetBtn, R.drawable.widget_on);	
            }
            else
        		remoteViews.setImageViewResource(R.id.widgetBtn, R.drawable.widget_off);
            
            // Updates only the image of every instance of this widget, so each keeps its click intent.
            ComponentName watchWidget = new ComponentName(context, MyWidgetProvider.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
			manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(watchWidget), remoteViews);	
	      }

    }


   }
