package com.pelritec.flashlight2048;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the given camera's preview on this view's surface; the service opens the camera and the
 * activity starts, stops and releases it through this view.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback{
	private final Camera camera;

	public CameraPreview(final Context context, final Camera camera) {
		super(context);
		this.camera=camera;
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		try{
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		}catch(final IOException e){
		}
	}

	@Override
	public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {
	}

	public void startPreview() {
		camera.startPreview();
	}

	public void stopPreview() {
		camera.stopPreview();
	}

	public void releaseCamera() {
		camera.release();
	}
}
