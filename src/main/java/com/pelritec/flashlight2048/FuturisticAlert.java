/*
 * Shows a dialog with no title bar that displays the text given to the constructor; the text is
 * stored and only applied once onCreate inflates the layout, and tapping that text closes the
 * dialog.
 */
package com.pelritec.flashlight2048;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class FuturisticAlert extends Dialog implements
			android.view.View.OnClickListener {

		private String alert;
		public FuturisticAlert(Activity a , String toShow) {
			super(a);
			alert = toShow;
		}
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // Must come before setContentView, since Android rejects window feature requests once
	        // content is set.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.dialog);
	        TextView text = (TextView) findViewById(R.id.txt_dia);
	        text.setText(alert);
	        text.setOnClickListener(this);
	    }
	    @Override
	    public void onClick(View v) {
	        dismiss();
	    }
	}
