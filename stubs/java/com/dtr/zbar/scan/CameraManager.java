/*
 * Stand-in for CameraManager of the ZBar scanner demo (com.dtr.zbar.scan), sample code that is
 * not served by any registry. It opens the back camera (android.hardware.Camera), picks the
 * supported preview size closest to the screen, and releases the camera again.
 */
package com.dtr.zbar.scan;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;

import java.io.IOException;

public class CameraManager {
    private final Context context;
    private Camera camera;
    private Point cameraResolution;

    public CameraManager(Context context) {
        this.context = context;
    }

    /** Opens the first back-facing camera and sets its preview size, focus mode and rotation. */
    public synchronized void openDriver() throws IOException {
        if (camera != null) {
            return;
        }
        Camera opened = Camera.open();
        if (opened == null) {
            throw new IOException("No back-facing camera");
        }
        camera = opened;
        Camera.Parameters parameters = camera.getParameters();

        // Preview frames are landscape, so compare with the screen's long side as width.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenLong = Math.max(metrics.widthPixels, metrics.heightPixels);
        int screenShort = Math.min(metrics.widthPixels, metrics.heightPixels);
        Camera.Size best = parameters.getPreviewSize();
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            int diff = Math.abs(size.width - screenLong) + Math.abs(size.height - screenShort);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        parameters.setPreviewSize(best.width, best.height);
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        camera.setParameters(parameters);
        // The scanner screen is portrait; the frames handed to the callback stay landscape.
        camera.setDisplayOrientation(90);

        Camera.Size used = camera.getParameters().getPreviewSize();
        cameraResolution = new Point(used.width, used.height);
    }

    public Camera getCamera() {
        return camera;
    }

    /** The preview frame size: x is the width (long side), y the height. */
    public Point getCameraResolution() {
        return cameraResolution;
    }

    /** Releases the camera (releasing one the caller already released is harmless). */
    public synchronized void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }
}
