// Stand-in for the ad service's AdView, which no registry here serves: it fetches no ad, and a
// loaded request shows a plain "Ad" placeholder until the view is destroyed.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		TextView placeholder = new TextView(getContext());
		placeholder.setText("Ad");
		removeAllViews();
		addView(placeholder);
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
		removeAllViews();
	}
}
