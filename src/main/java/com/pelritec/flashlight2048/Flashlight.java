package com.pelritec.flashlight2048;

import android.app.Application;

/**
 * Shares the camera preview so the activity can fetch it on CAMERA_ADDED.
 */
public class Flashlight extends Application{
	private CameraPreview preview;

	/**
	 * @return the preview
	 */
	public CameraPreview getCameraPreview() {
		return preview;
	}

	/**
	 * @param preview the preview to set
	 */
	public void setCameraPreview(final CameraPreview preview) {
		this.preview=preview;
	}
}
