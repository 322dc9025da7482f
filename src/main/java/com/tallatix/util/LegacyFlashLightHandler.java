/*
 * Turns the camera flash into a torch through the older Camera API. start opens the camera, sets
 * torch mode and starts a preview on an off-screen SurfaceTexture, and stop ends the preview and
 * releases the camera. Failures are logged to Crashlytics, and on records the last requested
 * state.
 */
package com.tallatix.util;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;

public class LegacyFlashLightHandler implements FlashLightHandler {

	private Camera camera;
	private Context context;
	
	private boolean on = false;
	
	public LegacyFlashLightHandler(Context c){
		context = c;
	}
	
	@Override
	public void start() {
		Logger.verbose("FlashLightHandlerLegacy", "start");
		
		try {
			// Camera.open() opens the first back-facing camera.
			camera = Camera.open();
			Camera.Parameters p = camera.getParameters();
			p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			camera.setParameters(p);
			// The preview goes to a texture that is not attached to any view, so nothing is shown
			// on screen.
			SurfaceTexture texture = new SurfaceTexture(0);
			try {
			    camera.setPreviewTexture(texture);
			} catch( IOException ex ) {
			    // disregard
			}
			camera.startPreview();
		} catch (RuntimeException ex) {
            ex.printStackTrace();
			Crashlytics.getInstance().core.logException(ex);
            Toast.makeText(context, "Unable to start flashlight", Toast.LENGTH_SHORT).show();
        }
		on = true;
	}

	@Override
	public void stop() {
		Logger.verbose("FlashLightHandlerLegacy", "stop");
		
		try {
			camera.stopPreview();
			camera.release();
		} catch (RuntimeException e) {
            e.printStackTrace();
			Crashlytics.getInstance().core.logException(e);
        }
		// Reset even when stopping failed.
		on = false;
	}

	@Override
	public boolean isOn() {
		return on;
	}

}
