/*
 * Draws face boxes over the camera preview. On each draw it reads the latest faces and their time
 * from MyFaceDetectionListener, and the surface size, view size, facing and orientation from
 * MyCameraManager's statics. Each face rectangle is mapped from the camera's face coordinate space
 * onto the centred surface and outlined with four lines. Faces older than 250 ms are not drawn, so
 * boxes vanish soon after detection stops.
 */
package com.velbebex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.View;

public class OverlayView extends View {

    Paint paint;
    Context context;
    int count = 0;

    public OverlayView(Context context) {
        super(context);
        this.context = context;


        paint = new Paint();
        paint.setColor(Color.CYAN);
        paint.setStrokeWidth(3);

    }


    @Override
    protected void onDraw(Canvas canvas) {
        final int width = MyCameraManager.mSurfaceWidth;
        final int height = MyCameraManager.mSurfaceHeight;
        int top_adjust = 0;
        int left_adjust = 0;

        // The surface is centred by the camera view's layout, so boxes are shifted by half the
        // spare space. A 1920-high view with a 1440-high surface gives top_adjust 240.
        if(MyCameraManager.mViewGroupHeight>MyCameraManager.mSurfaceHeight){
            top_adjust = (int)((MyCameraManager.mViewGroupHeight - MyCameraManager.mSurfaceHeight)/2.0);
        }
        if(MyCameraManager.mViewGroupWidth>MyCameraManager.mSurfaceWidth){
            left_adjust = (int)((MyCameraManager.mViewGroupWidth - MyCameraManager.mSurfaceWidth)/2.0);
        }
        canvas.save();
        count++;
        long time_now = System.currentTimeMillis();

        if(MyFaceDetectionListener.faces!=null) {
            // time is updated only when faces were found, so a stale non-empty result disappears
            // after 250 ms.
            long diff = time_now - MyFaceDetectionListener.time;
            if (diff < 250) {

                int amount = MyFaceDetectionListener.faces.length;
                for (int i = 0; i < amount; i++) {
                    Camera.Face face = MyFaceDetectionListener.faces[i];
                    RectF rect_orig = new RectF(face.rect);

                    // face coordinates range from -1000 to 1000; map them onto the surface
                    Matrix mat = new Matrix();
                    // The transform order is mirror for the front camera, rotate with the display,
                    // scale 2000 units to the surface size, then move the origin to the centre.
                    // For a 1080x1440 back-camera surface with no rotation, (1000,1000) maps to
                    // (1080,1440).
                    if (MyCameraManager.front) {
                        mat.setScale(-1, 1);
                    } else {
                        mat.setScale(1, 1);
                    }

                    if (MyCameraManager.display_orientation != 0) {
                        mat.postRotate(MyCameraManager.display_orientation);
                    }
                    mat.postScale(width / 2000f, height / 2000f);
                    mat.postTranslate(width / 2f, height / 2f);
                    RectF rect_transformed = new RectF();
                    mat.mapRect(rect_transformed, rect_orig);

                    rect_transformed.left += left_adjust;
                    rect_transformed.right += left_adjust;
                    rect_transformed.top += top_adjust;
                    rect_transformed.bottom += top_adjust;

                    drawRect(rect_transformed, canvas, paint);

                }
            }
        }
        super.onDraw(canvas);
    }
    public void drawRect(RectF rect, Canvas canvas, Paint paint)
    {
        drawRect(rect.left,rect.top,rect.right,rect.bottom,canvas,paint);
    }
    /**
     * The outline is drawn as four separate lines with the shared paint's stroke width.
     */
    public void drawRect(float left, float top, float right, float bottom, Canvas canvas, Paint paint)
    {
        canvas.drawLine(left, top, right, top, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(right, bottom, right, top, paint);
    }
}
