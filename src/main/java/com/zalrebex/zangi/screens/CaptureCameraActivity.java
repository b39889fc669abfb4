/*
 * Builds a full-screen camera preview with a bottom hint entirely in code, without a layout file.
 * The surface's lifecycle decides when the camera is opened and when it is freed.
 */
package com.zalrebex.zangi.screens;

import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalrebex.zangi.core.common.Logger;
import com.x2one.flow.R;

import java.io.IOException;

/**
 * The camera view used to scan the code the web desk shows: a live preview of the back camera
 * with a hint; back closes it. The camera is held only while the preview surface exists.
 */
public class CaptureCameraActivity extends AppCompatActivity implements SurfaceHolder.Callback {
    private static final String TAG = CaptureCameraActivity.class.getCanonicalName();
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        SurfaceView preview = new SurfaceView(this);
        // Registering this activity as the holder callback is what drives surfaceCreated and
        // surfaceDestroyed, the only places the camera is opened and released.
        preview.getHolder().addCallback(this);
        layout.addView(preview);
        TextView hint = new TextView(this);
        hint.setText(R.string.scan_code_hint);
        hint.setGravity(Gravity.CENTER);
        layout.addView(hint, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(layout);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            // Camera.open() returns null on a device without a back-facing camera, so no preview
            // starts then.
            if (camera != null) {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            }
        } catch (IOException | RuntimeException e) {
            Logger.error(TAG, "camera not available " + e.getMessage());
            // A camera that opened but then failed to show its preview is released here rather
            // than left held.
            releaseCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Freeing the camera when the surface goes lets other apps use it.
        releaseCamera();
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            // Clearing the field lets a later surfaceCreated reopen the camera and makes repeated
            // calls do nothing.
            camera = null;
        }
    }
}
