/*
 * Receives face-detection callbacks and publishes the latest faces, their time and a callback
 * count in static fields. It keeps a short history and asks the overlay to redraw.
 */
package com.velbebex;

import android.hardware.Camera;

import java.util.ArrayList;

public class MyFaceDetectionListener implements Camera.FaceDetectionListener{

    OverlayView overlayView;

    static Camera.Face[] faces;
    static long time;
    static ArrayList<FaceHistoryItem> history = new ArrayList<FaceHistoryItem>();

    static int count=0;
    @Override
    public void onFaceDetection(Camera.Face[] detFaces, Camera camera) {

        faces = detFaces;
        count++;
        if(faces.length>0) {
            time = System.currentTimeMillis();
            history.add(new FaceHistoryItem(faces, time));
            // Adding then trimming at 50 keeps the history at 49 items or fewer after each
            // callback.
            if (history.size() >= 50) {
                history.remove(0);
            }
        }

        overlayView.invalidate();
    }

    public void setOverlay(OverlayView canvasOverlay)
    {
        overlayView = canvasOverlay;
    }
}
