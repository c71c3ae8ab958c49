/*
 * Checks the camera permission, which is mandatory, and the storage permission, which is optional,
 * and requests the missing ones before building the camera screen. setUpCamera inflates the
 * layout, puts an overlay fed by a face detection listener into the frame and wires both buttons
 * to the camera view. The lifecycle callbacks reach that view only once it exists, because
 * setUpCamera may never run. handlePictureTaken turns the shot, crops the faces from the latest
 * detection, stores the picture as "tempImage" and offers a menu that opens FullScreenActivity or
 * starts an export task.
 */
package com.velbebex;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Asks for the permissions, then shows the camera screen: the preview with the face overlay
 * above it and the two buttons.
 */
public class MainActivity extends AppCompatActivity
{
	/**
	 * Created in setUpCamera and dismissed in handlePictureTaken once the picture has been
	 * written.
	 */
	ProgressDialog progressDialog;
	MyCameraManager cameraManager;
	/**
	 * The last known configuration orientation, which onConfigurationChanged uses to tell a
	 * rotation apart from another screen change.
	 */
	private int orientation;
	/**
	 * List order sets the order in which denials are reported after a request.
	 */
	private ArrayList<Permission> permissions = new ArrayList<Permission>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		permissions.add(new Permission(Manifest.permission.CAMERA, true, "Camera"));
		permissions.add(new Permission(Manifest.permission.WRITE_EXTERNAL_STORAGE, false, "Storage"));
		
		// Only ungranted permissions are requested, and if none are missing the camera is set up
		// at once.
		ArrayList<String> missing = new ArrayList<String>();
		for (Permission permission : permissions)
		{
			if (ContextCompat.checkSelfPermission(this, permission.permission) != PackageManager.PERMISSION_GRANTED)
			{
				missing.add(permission.permission);
			}
		}
		
		if (missing.isEmpty())
		{
			setUpCamera();
		} else
		{
			// The request code is 0, and the result callback ignores both the code and the results
			// array and checks each permission again itself.
			ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 0);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] names, int[] results)
	{
		super.onRequestPermissionsResult(requestCode, names, results);
		// A mandatory denial shows the dialog and stops, and an optional denial shows a toast and
		// goes on. For example, with the camera granted and storage denied, one toast appears and
		// then the camera is set up.
		for (Permission permission : permissions)
		{
			if (ContextCompat.checkSelfPermission(this, permission.permission) == PackageManager.PERMISSION_GRANTED)
			{
				continue;
			}
			if (permission.mandatory)
			{
				// The app cannot work without it: the dialog's only way out closes the app.
				new AlertDialog.Builder(this)
						.setMessage(permission.title + " permission is required")
						.setCancelable(false)
						.setPositiveButton("ok", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int i)
							{
								finish();
							}
						})
						.show();
				// Returning here keeps setUpCamera from running, so cameraManager stays null.
				return;
			}
			ToastHelper.show(this, permission.title + " permission was denied", Toast.LENGTH_SHORT);
		}
		setUpCamera();
	}
	
	private void setUpCamera()
	{
		// cameraManager becomes non-null only here, which is why the lifecycle methods check it
		// for null.
		setContentView(R.layout.activity_main);
		cameraManager = findViewById(R.id.cameraManager);
		orientation = getResources().getConfiguration().orientation;
		
		// The overlay goes right above the preview and below the buttons.
		OverlayView overlayView = new OverlayView(this);
		((FrameLayout) findViewById(R.id.frameLayout)).addView(overlayView, 1);
		// The listener is given the overlay it draws into.
		MyFaceDetectionListener faceDetectionListener = new MyFaceDetectionListener();
		faceDetectionListener.setOverlay(overlayView);
		cameraManager.faceDetectionListener = faceDetectionListener;
		// Gives the camera view a reference back to this activity.
		cameraManager.MA = this;
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Processing picture...");
		
		findViewById(R.id.takePicture).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				cameraManager.takePicture();
			}
		});
		findViewById(R.id.switchCamera).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				cameraManager.switchCamera();
			}
		});
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Null while permissions are pending or after the camera was refused.
		if (cameraManager != null)
		{
			cameraManager.onResume();
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		if (cameraManager != null)
		{
			cameraManager.onPause();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (cameraManager != null)
		{
			// Stops the camera view's repeating task when the activity goes away.
			cameraManager.stopRepeatingTask();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Nothing to adjust if the camera was never set up.
		if (cameraManager == null)
		{
			return;
		}
		// The manifest keeps the activity: the view re-orients or re-sizes the preview itself.
		if (newConfig.orientation != orientation)
		{
			// The camera view is told whether the orientation changed or only the screen changed,
			// and requestLayout makes it act on that flag.
			cameraManager.ROTATED = true;
		} else
		{
			cameraManager.SCREEN_CHANGE = true;
		}
		// Becomes the baseline for the next change.
		orientation = newConfig.orientation;
		cameraManager.requestLayout();
	}
	
	/**
	 * Turns the JPEG as the camera was turned, crops the faces of the latest detection from it,
	 * keeps it in "tempImage" for FullScreenActivity and offers what to do with it.
	 */
	public void handlePictureTaken(byte[] data)
	{
		// The unturned bitmap is kept because the face rectangles refer to it.
		Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length);
		int width = decoded.getWidth();
		int height = decoded.getHeight();
		Matrix matrix = new Matrix();
		matrix.postRotate(MyCameraManager.real_rotation);
		final Bitmap picture = Bitmap.createBitmap(decoded, 0, 0, width, height, matrix, true);
		
		// Face rects run from -1000 to 1000 over the unturned picture.
		final ArrayList<Bitmap> faces = new ArrayList<Bitmap>();
		// With no detection history the face list stays empty, and the face exports get an empty
		// list.
		if (!MyFaceDetectionListener.history.isEmpty())
		{
			FaceHistoryItem latest = MyFaceDetectionListener.history.get(MyFaceDetectionListener.history.size() - 1);
			for (Camera.Face face : latest.getFaces())
			{
				// The range -1000..1000 maps onto 0..width. For example, with width 640, left -500
				// gives 500*640/2000 = 160 and right 500 gives 480. The clamps keep each crop
				// inside the bitmap.
				int left = Math.max(0, (face.rect.left + 1000) * width / 2000);
				int top = Math.max(0, (face.rect.top + 1000) * height / 2000);
				int right = Math.min(width, (face.rect.right + 1000) * width / 2000);
				int bottom = Math.min(height, (face.rect.bottom + 1000) * height / 2000);
				// Each crop is taken from the unturned bitmap and turned by the same matrix, so it
				// matches the picture's orientation.
				faces.add(Bitmap.createBitmap(decoded, left, top, right - left, bottom - top, matrix, true));
			}
		}
		
		try
		{
			// The file is private to the app and is overwritten on each shot. A write failure is
			// only logged, and the menu still appears.
			FileOutputStream fos = openFileOutput("tempImage", MODE_PRIVATE);
			picture.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
		} catch (Exception e)
		{
			LogHelper.printError(e);
		}
		progressDialog.dismiss();
		
		new AlertDialog.Builder(this)
				.setItems(new String[]{"View", "Save", "Share", "Save faces", "Share faces"}, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						// Item 0 opens the full-screen view. Items 1 and 2 save or share the
						// picture, with sharing when i is 2. Items 3 and 4 do the same for the
						// faces, with sharing when i is 4.
						switch (i)
						{
							case 0:
								startActivity(new Intent(MainActivity.this, FullScreenActivity.class));
								break;
							case 1:
							case 2:
								new ExportBitmap(i == 2, MainActivity.this, picture).execute();
								break;
							default:
								new ExportBitmaps(i == 4, MainActivity.this, faces).execute();
						}
					}
				})
				.show();
	}
}
