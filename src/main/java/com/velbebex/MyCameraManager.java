/*
 * Shows a live camera preview inside a view group that holds one SurfaceView, running face
 * detection and taking pictures. Opening the surface calls startPreview, which opens the camera,
 * applies orientation, starts face detection, picks preview, picture and surface sizes, and starts
 * the preview. onLayout centers the surface using the sizes setSizes stored in the static fields.
 * setOrientation must run before setSizes, because setSizes reads real_rotation to decide whether
 * to swap width and height. A Handler loop restarts face detection with a growing back-off while
 * the listener's count stays zero.
 */
package com.velbebex;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.List;

public class MyCameraManager extends ViewGroup implements SurfaceHolder.Callback{

    /**
     * Static, so these values are shared by every instance and by any class that reads them;
     * setOrientation and setSizes write them.
     */
    static int display_orientation = 0;
    static int real_rotation = -1;
    static int mPreviewWidth = 0,mPreviewHeight = 0;
    static int mViewGroupWidth = 0,mViewGroupHeight = 0;
    static int mSurfaceWidth = 0,mSurfaceHeight=0;
    static boolean front = false;

    MainActivity MA;
    boolean faceDetectionRunning;
    MyFaceDetectionListener faceDetectionListener;
    OverlayView overlayView;
    /**
     * count is the number of checker ticks since the last restart, and resets is the number of
     * restarts; onResume zeroes both.
     */
    int count =0 ,resets = 0;
    int camera_id = 0;
    Camera mCamera;

    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    Context context;
    List<Camera.Size> previewSizes,pictureSizes;

    /**
     * onLayout reads ROTATED and SCREEN_CHANGE and clears each one after acting on it.
     */
    boolean ROTATED= false;
    boolean START_UP = true;
    /**
     * CREATED becomes true once the surface exists; it gates startPreview in onResume and the
     * centering in onLayout.
     */
    boolean CREATED = false;
    boolean SCREEN_CHANGE = false;
    /**
     * Lets the "unsupported" alert appear at most once per instance.
     */
    boolean WARNING = true;

    int camera_counter = 0;

    private Handler mHandler;
    /**
     * Delay between checker ticks, in milliseconds.
     */
    private int mInterval = 50;

    // restarts face detection with a growing back-off while no detection callbacks arrive
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            count++;
            // The threshold grows with the square of resets: 20 ticks (about 1 s) before the first
            // restart, 80 (about 4 s) before the second, 180 before the third.
            if(MyFaceDetectionListener.count==0 && count>20*Math.pow((resets+1),2)){
                // A null camera throws here, and the exception is swallowed so the loop keeps
                // running.
                try {
                    mCamera.stopFaceDetection();
                    mCamera.startFaceDetection();
                }catch(Exception e)
                {
                }
                count=0;
                resets++;
            }
            // Reschedules itself, so the loop runs until stopRepeatingTask removes it.
            mHandler.postDelayed(mStatusChecker, mInterval);
        }
    };

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // CREATED is set after the first start, so onResume only reopens the camera once a surface
        // exists.
        startPreview();
        CREATED = true;

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {


            // After takePicture the preview stops, so the camera is released, reopened and fully
            // set up again before the preview restarts.
            MA.progressDialog.show();
            MA.handlePictureTaken(data);


            mCamera.release();
            mCamera=null;
            mCamera = Camera.open(camera_id);
            // Orientation comes before sizes because setSizes reads real_rotation.
            setOrientation();
            setSizes();

            try {
                mCamera.setPreviewDisplay(surfaceHolder);
            }catch(Exception e){LogHelper.printError(e);}
            mCamera.startPreview();
            // takePicture cleared faceDetectionRunning, so this call starts detection again.
            startFaceDetection();

        }
    };

    public MyCameraManager(Context context, AttributeSet attrs) {


        super(context, attrs);
        // Every constructor ends here.
        construct(context);
    }

    public MyCameraManager(Context context) {

        super(context);
        construct(context);
    }

    public MyCameraManager(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
        construct(context);
    }

    public void construct(Context context)
    {
        // The surface is the only child; onLayout lays out getChildAt(0).
        surfaceView = new SurfaceView(context);
        addView(surfaceView);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        this.context = context;
        mHandler = new Handler();
        // Runs the first tick at once; later ticks go through the Handler on the constructing
        // thread's looper.
        startRepeatingTask();
    }

    public void switchCamera()
    {
        // onPause sets mCamera to null, so startPreview inside onResume opens the new camera_id.
        onPause();
        nextCamera();
        onResume();
    }
    public void onResume()
    {
        // Zeroing the counters restarts the back-off at its 20-tick threshold.
        if(CREATED)startPreview();
        MyFaceDetectionListener.count=0;
        resets=0;
        count = 0;
    }

    public void onPause()
    {
        // Clears faceDetectionRunning, so startFaceDetection will not skip the reopened camera.
        stopFaceDetection();
        if(mCamera!=null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.lock();
            mCamera.release();
            mCamera = null;
        }
    }


    void startRepeatingTask() {
        mStatusChecker.run();
    }

    void stopRepeatingTask() {
        mHandler.removeCallbacks(mStatusChecker);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r - l;
        final int height = b - t;
        // The first layout records the view size, which startPreview needs before it calls
        // setSizes.
        if(START_UP){
            mViewGroupWidth = width;
            mViewGroupHeight = height;
            START_UP = false;
        }
        if(SCREEN_CHANGE){
            mViewGroupWidth = width;
            mViewGroupHeight = height;
            SCREEN_CHANGE = false;
            setSizes();
        }
        // Stops the preview while orientation and sizes change, then restarts it.
        if(ROTATED)
        {
            mViewGroupWidth = width;
            mViewGroupHeight  = height;
            mCamera.stopPreview();
            setOrientation();
            setSizes();
            mCamera.startPreview();
            ROTATED = false;
        }

        int left = 0, top = 0, right = width, bottom = height;
        // Centers the surface. For example, a width of 1080 and mSurfaceWidth 1000 give left 40
        // and right 1040. Before the surface is created, the child fills the view.
        if(CREATED) {
            left = (width - mSurfaceWidth)/2;
            top = (height - mSurfaceHeight)/2;
            right = (mSurfaceWidth + width)/2;
            bottom = (mSurfaceHeight + height)/2;

        }
        final View child = getChildAt(0);
        child.layout(left,top,right,bottom);
    }
    public void stopFaceDetection()
    {
        // The flag keeps the start and stop calls paired and avoids stopping detection that never
        // started.
        if(faceDetectionRunning) {
            mCamera.stopFaceDetection();
            faceDetectionRunning=false;
        }
    }
    public void startFaceDetection()
    {
        if(!faceDetectionRunning) {


            Camera.Parameters params = mCamera.getParameters();
            // A maximum of zero detectable faces means the camera has no face detection; the flag
            // stays false and no listener is set.
            if (params.getMaxNumDetectedFaces() > 0) {
                mCamera.setFaceDetectionListener(faceDetectionListener);
                mCamera.startFaceDetection();
                faceDetectionRunning = true;
            } else {
                faceDetectionRunning = false;
                if (WARNING) {
                    new AlertDialog.Builder(context)
                            .setTitle("Warning")
                            .setMessage("Face detection is not supported on your device!")
                            .setNegativeButton("ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {


                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                    WARNING=false;
                }
            }
        }
    }
    public void setOrientation()
    {
        // calculate display orientation for screen
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(camera_id,camInfo);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();

        int degrees = 0;
        // Turns the display rotation constant into degrees.
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        // Worked values: a front camera with orientation 270 at display 0 gives (360-270)%360 =
        // 90, and a JPEG rotation of 270. A back camera with orientation 90 at display 90 gives 0.
        int sug_rotation, jpeg_rotation;
        if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            sug_rotation = (camInfo.orientation + degrees) % 360;
            jpeg_rotation = sug_rotation;  // the JPEG is not mirrored
            sug_rotation = (360 - sug_rotation) % 360;  // compensate the mirror
        } else {  // back-facing
            sug_rotation = (camInfo.orientation - degrees + 360) % 360;
            jpeg_rotation = sug_rotation;
        }
        // The JPEG rotation goes into the parameters; real_rotation keeps it for setSizes.
        Camera.Parameters params = mCamera.getParameters();
        params.setRotation(jpeg_rotation);
        mCamera.setParameters(params);

        real_rotation = jpeg_rotation;
        display_orientation = sug_rotation;

        mCamera.setDisplayOrientation(sug_rotation);
    }
    public void setSizes()
    {

        // Scores every supported preview size by fitting it, aspect preserved, inside the view,
        // and keeps the highest sum of preview pixels and fitted-surface pixels.
        previewSizes = mCamera.getParameters().getSupportedPreviewSizes();
        pictureSizes = mCamera.getParameters().getSupportedPictureSizes();

        int best_preview_width = 0,best_preview_height = 0,best_surface_height = 0, best_surface_width = 0,max_pixels_total = Integer.MIN_VALUE;
        int pixels_preview,pixels_surface,temp;
        int canvas_width = mViewGroupWidth;
        int canvas_height = mViewGroupHeight;
        int surface_width ,surface_height,preview_width,preview_height;

        double ratio_width,ratio_height;
        // At 90 or 270 degrees the sensor frame is sideways relative to the view, so the canvas is
        // swapped into sensor orientation.
        if(real_rotation%180!=0)
        {
            temp = canvas_width;
            canvas_width = canvas_height;
            canvas_height = temp;
        }
        for(Camera.Size size: previewSizes)
        {
                    preview_width = size.width;
                    preview_height = size.height;

                    pixels_preview = preview_width*preview_height;// pixels of this preview size

                    ratio_width  = (canvas_width * 1.0) / preview_width;
                    ratio_height = (canvas_height * 1.0) / preview_height;

                    surface_width = canvas_width;
                    surface_height= canvas_height;
                    // Example with a 1920x1080 canvas: a 1280x720 preview scales by 1.5 to
                    // 1920x1080, scoring 921600 + 2073600 = 2995200, while 640x480 fits as
                    // 1440x1080, scoring 307200 + 1555200 = 1862400. The 1280x720 size wins.
                    if(ratio_width < ratio_height)
                    {
                        // black bars at top and bottom
                        // width is the bottleneck
                        surface_height = (int)Math.round(preview_height * ratio_width);
                    }
                    else
                    {
                        // black bars to left and right
                        // height is the bottleneck
                        surface_width = (int)Math.round(preview_width * ratio_height);
                    }
                    pixels_surface = surface_width * surface_height;
                    // Strict comparison, so on a tie the earlier size in the list wins.
                    if(pixels_preview+pixels_surface > max_pixels_total)
                    {
                        best_preview_height = preview_height;
                        best_preview_width = preview_width;
                        best_surface_height = surface_height;
                        best_surface_width = surface_width;
                        max_pixels_total = pixels_preview+pixels_surface;
                    }

        }
        // If the view is unmeasured, this is skipped. If the canvas exceeds the fitted size by at
        // most 25%, the surface takes the canvas value: 1000/850 is about 1.18, so 1000. The
        // preview keeps the supported size. A zero fitted size gives Infinity and is left as is.
        if(!(mViewGroupWidth==0 || mViewGroupHeight==0))
        {
            canvas_width = mViewGroupWidth;
            canvas_height = mViewGroupHeight;
            if(real_rotation%180!=0)
            {
                temp = canvas_width;
                canvas_width = canvas_height;
                canvas_height = temp;
            }
            if(canvas_width>best_surface_width){
                if(canvas_width/(best_surface_width*1.0) <= 1.25) {
                    best_surface_width = canvas_width;
                }
            }
            if(canvas_height>best_surface_height){
                if(canvas_height/(best_surface_height*1.0) <= 1.25) {
                    best_surface_height = canvas_height;
                }
            }
        }

        // Swaps the surface size back into view orientation for layout and setFixedSize.
        if(real_rotation%180!=0)
        {
            temp = best_surface_width;
            best_surface_width = best_surface_height;
            best_surface_height = temp;
        }

        mSurfaceWidth = best_surface_width;
        mSurfaceHeight = best_surface_height;
        mPreviewWidth = best_preview_width;
        mPreviewHeight = best_preview_height;


        int i;
        Camera.Size best_size = null;
        int max_pixels = Integer.MIN_VALUE;
        // The picture size must have exactly the same width/height ratio as the preview (1920x1080
        // matches 1280x720, for example), and the largest match wins. If nothing matches, the
        // picture size is left unchanged.
        double preview_ratio = (double) mPreviewWidth / mPreviewHeight;
        double ratio;
        for (i = 0; i < pictureSizes.size(); i++) {

            int width = pictureSizes.get(i).width;
            int height = pictureSizes.get(i).height;

            ratio  = (double) width / height;
            if(ratio==preview_ratio)
            {
                int num_pixels = width * height;
                if (num_pixels > max_pixels) {
                    max_pixels = num_pixels;
                    best_size = pictureSizes.get(i);
                }
            }
        }

        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setPreviewSize(mPreviewWidth, mPreviewHeight);
        if(best_size!=null) {
            parameters.setPictureSize(best_size.width, best_size.height);
        }
        mCamera.setParameters(parameters);
        // Fixes the surface buffer at the chosen size, which onLayout then centers.
        surfaceHolder.setFixedSize(mSurfaceWidth, mSurfaceHeight);
    }
    public void takePicture()
    {
        // Detection is stopped before capture; jpegCallback restarts it after reopening the
        // camera.
        stopFaceDetection();
        mCamera.takePicture(null,null,jpegCallback);
    }
    public void startPreview()
    {
        // Opens the camera only when none is held, and records in the static front field whether
        // it faces front.
        if(mCamera==null)
        {
            mCamera = Camera.open(camera_id);
            Camera.CameraInfo camInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(camera_id,camInfo);

            if(camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            {
               front = true;
            }
            else front=false;

        }
        if(mCamera!=null)
        {

            setOrientation();
            startFaceDetection();

            try {
                Camera.Parameters parameters = mCamera.getParameters();
                // A focus mode the camera rejects throws from setParameters; the exception is
                // logged and the preview still starts.
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);//continuous-video
                mCamera.setParameters(parameters);
            } catch (Exception e) {LogHelper.printError(e);}


            // Sizes and the preview display are only set once the view has been measured.
            if(mViewGroupWidth>0 && mViewGroupHeight>0) {
                setSizes();
                try {
                    mCamera.setPreviewDisplay(surfaceHolder);
                } catch (Exception e) {
                    LogHelper.printError(e);
                }
            }


            mCamera.startPreview();
        }
    }

    public void nextCamera()
    {
        camera_counter++;
        // Cycles through the cameras: with two cameras, counter 1 gives id 1 and counter 2 gives
        // id 0.
        camera_id = camera_counter%Camera.getNumberOfCameras();
    }

}
