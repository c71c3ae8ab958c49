/*
 * Robolectric tests that drive MainActivity on a 320x640 portrait screen with shadowed cameras.
 * They cover the permission denials, preview sizing and orientation, the face box drawn over the
 * preview, detection restarts, camera switching, rotation and resizing, pause and resume, capture,
 * and each export choice. setUp registers a back camera at 90 degrees and a front one at 270
 * degrees and resets the static face and toast state so tests do not leak into each other. The
 * helpers start the activity with chosen permissions, call the surface callbacks, run layout and
 * hand faces to the listener the camera holds.
 */
package com.velbebex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The test plays the phone: it adds the cameras, creates the surface and delivers the faces.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.PictureCamera.class, qualifiers = "w320dp-h640dp-port")
public class MainActivityTest
{
	/** A camera whose capture hands over a real 640x480 JPEG. */
	@Implements(Camera.class)
	public static class PictureCamera extends ShadowCamera
	{
		/**
		 * The jpeg callback gets the data at once, so a click on the button finishes the capture
		 * before performClick returns; shutter and raw are not called.
		 */
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			jpeg.onPictureTaken(out.toByteArray(), null);
		}
	}
	
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	
	@Before
	public void setUp()
	{
		// These sensor orientations give the 90-degree preview, the 270-degree JPEG and the
		// mirrored face boxes checked below.
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		// The history, faces and toast are static, so they would otherwise carry over between
		// tests.
		MyFaceDetectionListener.history.clear();
		MyFaceDetectionListener.faces = null;
		ToastHelper.mToast = null;
		// AsyncTasks run on the calling thread, so exports finish before the assertions.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Mounted storage lets the exports write to the public Pictures folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}
	
	private static void addCamera(int id, int facing, int orientation)
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
	}
	
	/** Gives both cameras face detection; their parameters outlive release. */
	private static void supportFaceDetection()
	{
		for (int id = 0; id < 2; id++)
		{
			Camera camera = Camera.open(id);
			// Android reads a positive max-num-detected-faces-hw as hardware face detection
			// support.
			camera.getParameters().set("max-num-detected-faces-hw", 5);
			camera.release();
		}
	}
	
	private void start(String... granted)
	{
		// Only the given permissions are granted; setup runs create, start and resume.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}
	
	/** Grants everything, starts the app and creates its surface. */
	private MyCameraManager startCamera()
	{
		start(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MyCameraManager manager = activity.cameraManager;
		// Robolectric creates no surface, so the test calls surfaceCreated on each registered
		// callback itself.
		for (SurfaceHolder.Callback callback : shadowOf(manager.surfaceView).getFakeSurfaceHolder().getCallbacks())
		{
			callback.surfaceCreated(manager.surfaceHolder);
		}
		layOut();
		return manager;
	}
	
	private void layOut()
	{
		activity.cameraManager.requestLayout();
		// Runs the posted layout passes and other main-thread work.
		shadowOf(getMainLooper()).idle();
	}
	
	private static Camera.Face face(int left, int top, int right, int bottom)
	{
		Camera.Face face = new Camera.Face();
		face.rect = new Rect(left, top, right, bottom);
		return face;
	}
	
	private void deliver(Camera.Face... faces)
	{
		Camera camera = activity.cameraManager.mCamera;
		// This private field of the shadow holds the listener the camera view registered.
		Camera.FaceDetectionListener listener = ReflectionHelpers.getField(camera, "mFaceListener");
		listener.onFaceDetection(faces, camera);
	}
	
	/** Draws the overlay that MainActivity put over the preview, keeping its lines. */
	private List<float[]> drawOverlay()
	{
		// Child 1 is the overlay, since MainActivity inserts it at index 1.
		final List<float[]> lines = new ArrayList<float[]>();
		((ViewGroup) activity.findViewById(R.id.frameLayout)).getChildAt(1).draw(new Canvas()
		{
			@Override
			public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint)
			{
				lines.add(new float[]{startX, startY, stopX, stopY});
			}
		});
		return lines;
	}
	
	@Test
	public void deniedMandatoryPermissionClosesTheApp()
	{
		start();
		// Nothing granted, so both permissions are requested together.
		assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
		activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Camera permission is required", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// The camera view was never set up.
		assertNull(activity.cameraManager);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets finish take effect.
		shadowOf(getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void deniedOptionalPermissionIsOnlyTold()
	{
		// Camera is granted, so only storage is requested and then reported as refused.
		start(Manifest.permission.CAMERA);
		activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals("Storage permission was denied", ShadowToast.getTextOfLatestToast());
		assertNotNull(activity.cameraManager);
	}
	
	@Test
	public void previewOpensSizedAndCentred()
	{
		supportFaceDetection();
		MyCameraManager manager = startCamera();
		Camera camera = manager.mCamera;
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(manager.surfaceHolder, shadowOf(camera).getPreviewDisplay());
		// The back sensor at 90 degrees in portrait needs a 90-degree display orientation.
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
		assertEquals(640, camera.getParameters().getPreviewSize().width);
		// 640x480 turned upright and fitted to the 320x640 view: 320x427, centred.
		View surface = manager.surfaceView;
		// 640x480 upright is 480x640; scaled by 320/480 it is 320x427, and (640 - 427) / 2 gives
		// the top of 106.
		assertEquals(new Rect(0, 106, 320, 533), new Rect(surface.getLeft(), surface.getTop(), surface.getRight(), surface.getBottom()));
	}
	
	@Test
	public void faceIsDrawnAsBoxOverThePreview()
	{
		supportFaceDetection();
		startCamera();
		deliver(face(-1000, -1000, 0, 0));
		List<float[]> lines = drawOverlay();
		// The sensor's top-left quarter, turned by 90 degrees: the surface's top-right quarter.
		assertEquals(4, lines.size());
		// The top edge runs along the surface top at y 106, and the bottom edge at 106 + 427/2 =
		// 319.5.
		assertArrayEquals(new float[]{160, 106, 320, 106}, lines.get(0), 0.01f);
		assertArrayEquals(new float[]{160, 319.5f, 320, 319.5f}, lines.get(1), 0.01f);
		
		// After 61 deliveries the history holds 49 entries.
		for (int i = 0; i < 60; i++)
		{
			deliver(face(0, 0, 10, 10));
		}
		assertEquals(49, MyFaceDetectionListener.history.size());
	}
	
	@Test
	public void detectionIsRestartedWithGrowingBackOff()
	{
		supportFaceDetection();
		MyCameraManager manager = startCamera();
		// One restart by 1.1 s, none more by 4.1 s and a second by 5.3 s show the gap between
		// restarts growing.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(1, manager.resets);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(1, manager.resets);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1200));
		assertEquals(2, manager.resets);
		assertTrue((Boolean) ReflectionHelpers.getField(manager.mCamera, "mFaceDetectionRunning"));
		
		// A face callback ends the restarts, and destroying the activity ends the checks.
		deliver();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(2, manager.resets);
		controller.pause().stop().destroy();
		// Snapshot of the checks so far, to show that no more run after destroy.
		int count = manager.count;
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(count, manager.count);
	}
	
	@Test
	public void noFaceDetectionWarnsOnce()
	{
		// Without supportFaceDetection the cameras report no face detection.
		startCamera();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Face detection is not supported on your device!", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// Pausing and resuming shows no second warning.
		controller.pause().resume();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}
	
	@Test
	public void switchCameraOpensTheFrontCamera()
	{
		supportFaceDetection();
		MyCameraManager manager = startCamera();
		Camera back = manager.mCamera;
		activity.findViewById(R.id.switchCamera).performClick();
		assertTrue(shadowOf(back).isReleased());
		assertNotSame(back, manager.mCamera);
		// front is static, which is one reason setUp resets state and tests open the back camera
		// first.
		assertTrue(MyCameraManager.front);
		assertTrue(shadowOf(manager.mCamera).isPreviewing());
		// The JPEG is not mirrored: in portrait it turns by the sensor's 270 degrees.
		assertEquals(270, manager.mCamera.getParameters().getInt("rotation"));
		
		// Mirrored, the sensor's top-left quarter is the surface's bottom-right one.
		layOut();
		// After the switch the layout is run again so the overlay uses the front camera's mirrored
		// geometry; the box's top edge is then at the surface's middle height.
		deliver(face(-1000, -1000, 0, 0));
		assertArrayEquals(new float[]{160, 319.5f, 320, 319.5f}, drawOverlay().get(0), 0.01f);
	}
	
	@Test
	public void rotationReorientsAndResizesThePreview()
	{
		supportFaceDetection();
		MyCameraManager manager = startCamera();
		Camera camera = manager.mCamera;
		// The display rotation is set before the change so the view computes a display orientation
		// of 0.
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		changeScreen("+land");
		// The same activity and camera remain, so the change is handled in place, without
		// recreating or reopening.
		assertEquals(activity, controller.get());
		assertEquals(camera, manager.mCamera);
		assertEquals(0, shadowOf(camera).getDisplayOrientation());
		View surface = manager.surfaceView;
		// In the 640x320 landscape view the 640x480 preview scales to 427x320, left (640 - 427) /
		// 2 = 106.
		assertEquals(new Rect(106, 0, 533, 320), new Rect(surface.getLeft(), surface.getTop(), surface.getRight(), surface.getBottom()));
		
		// A wider screen in the same orientation only re-sizes.
		changeScreen("+w800dp-h320dp");
		// In 800 width: (800 - 427) / 2 gives a left of 186, and 186 + 427 is 613.
		assertEquals(new Rect(186, 0, 613, 320), new Rect(surface.getLeft(), surface.getTop(), surface.getRight(), surface.getBottom()));
		
		// A screen at most 25% wider than the fitted preview is filled; the camera keeps a size it lists.
		changeScreen("+w480dp-h320dp");
		// 480 / 427 is about 1.12, within 25%, so the preview stretches to the full 480x320.
		assertEquals(new Rect(0, 0, 480, 320), new Rect(surface.getLeft(), surface.getTop(), surface.getRight(), surface.getBottom()));
		assertEquals(640, camera.getParameters().getPreviewSize().width);
		assertEquals(480, camera.getParameters().getPreviewSize().height);
	}
	
	private void changeScreen(String qualifiers)
	{
		RuntimeEnvironment.setQualifiers(qualifiers);
		// The activity receives a copy of the configuration built from the new qualifiers.
		controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
		shadowOf(getMainLooper()).idle();
	}
	
	@Test
	public void pauseReleasesAndResumeReopensTheCamera()
	{
		supportFaceDetection();
		MyCameraManager manager = startCamera();
		Camera camera = manager.mCamera;
		// Pausing releases the camera and clears mCamera; resuming opens a new one.
		controller.pause();
		assertTrue(shadowOf(camera).isReleased());
		assertNull(manager.mCamera);
		controller.resume();
		assertNotSame(camera, manager.mCamera);
		assertTrue(shadowOf(manager.mCamera).isPreviewing());
	}
	
	/** Delivers one face, takes a picture and picks an item of the choice that follows. */
	private void takePictureAndChoose(int item)
	{
		supportFaceDetection();
		startCamera();
		// One face over the sensor's top-left quarter, so the capture has one face to crop.
		deliver(face(-1000, -1000, 0, 0));
		choose(item);
	}
	
	/** Takes a picture and picks an item of the choice that follows. */
	private void choose(int item)
	{
		// The shadowed capture runs at once, so the choice dialog is already the latest one.
		activity.findViewById(R.id.takePicture).performClick();
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
		shadowOf(getMainLooper()).idle();
	}
	
	private static File[] saved()
	{
		// The folder the exports write into, and the name that
		// exportFailsWhereAFileBlocksTheFolder blocks.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Face Camera").listFiles();
	}
	
	private Intent sharedIntent(String title)
	{
		// Sharing starts a chooser whose EXTRA_INTENT holds the share intent and whose EXTRA_TITLE
		// holds the title.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}
	
	@Test
	public void pictureIsTakenKeptAndPreviewRestarted()
	{
		supportFaceDetection();
		MyCameraManager manager = startCamera();
		activity.findViewById(R.id.takePicture).performClick();
		
		// The 640x480 capture, turned upright.
		Bitmap kept = BitmapFactory.decodeFile(activity.getFileStreamPath("tempImage").getPath());
		// The 640x480 capture turned by 90 degrees.
		assertEquals(480, kept.getWidth());
		assertEquals(640, kept.getHeight());
		// The progress dialog was shown during the capture and was dismissed by the end.
		assertTrue(ShadowDialog.getShownDialogs().contains(activity.progressDialog));
		assertFalse(activity.progressDialog.isShowing());
		// The preview and face detection are running again after the capture.
		assertTrue(shadowOf(manager.mCamera).isPreviewing());
		assertTrue(manager.faceDetectionRunning);
		
		// Item 0 opens FullScreenActivity.
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
		assertEquals(FullScreenActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
	
	@Test
	public void saveWritesThePicture()
	{
		takePictureAndChoose(1);
		assertEquals(1, saved().length);
		// A height of 640 shows the upright picture was saved, not the raw capture.
		assertEquals(640, BitmapFactory.decodeFile(saved()[0].getPath()).getHeight());
		assertEquals("Picture successfully saved!", ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void shareOffersTheSavedPicture()
	{
		takePictureAndChoose(2);
		Intent share = sharedIntent("Share Image");
		// The share points at the file that sharing saved first.
		assertEquals(Uri.fromFile(saved()[0]), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}
	
	@Test
	public void saveFacesWritesEachFaceCropped()
	{
		takePictureAndChoose(3);
		// The face's top-left quarter of 640x480, turned upright.
		assertEquals(1, saved().length);
		Bitmap face = BitmapFactory.decodeFile(saved()[0].getPath());
		// The crop is 0..320 by 0..240 of the capture, so 320x240, which turns to 240x320.
		assertEquals(240, face.getWidth());
		assertEquals(320, face.getHeight());
		assertEquals("Pictures successfully saved!", ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void shareFacesOffersOneUriEachFace()
	{
		takePictureAndChoose(4);
		ArrayList<Uri> uris = sharedIntent("Share Images").getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// One face delivered gives one Uri.
		assertEquals(1, uris.size());
		assertEquals(Uri.fromFile(saved()[0]), uris.get(0));
	}
	
	@Test
	public void exportFailsWhereAFileBlocksTheFolder() throws Exception
	{
		// A plain file with the folder's name stops the folder from being made.
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Face Camera").createNewFile());
		takePictureAndChoose(2);
		assertEquals("Something went wrong...", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		
		// Saving the picture or its faces tells of the failure too, not of a save.
		for (int item : new int[]{1, 3})
		{
			// Cleared so each choice is judged by its own toast only.
			ShadowToast.reset();
			choose(item);
			assertEquals("Something went wrong...", ShadowToast.getTextOfLatestToast());
		}
	}
}
