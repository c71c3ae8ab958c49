/*
 * Robolectric tests of FullScreenActivity on a portrait screen 320 wide and 640 high. One writes a
 * 640x480 JPEG as "tempImage" and checks the fitted scale and offset, then a pinch zoom and a
 * drag, all read from the TouchImageView image matrix. The other removes the file and expects no
 * drawable and an error log line starting with FileNotFoundException.
 */
package com.velbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.MotionEvent;

import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h640dp-port")
public class FullScreenActivityTest
{
	private static float[] values(TouchImageView view)
	{
		// The 3x3 matrix is flattened to nine floats, indexed by the Matrix constants.
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values;
	}
	
	/** A gesture of one or two fingers, each at its own x on the line y = 320. */
	private static MotionEvent touch(int action, float... xs)
	{
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			// Each pointer id equals its index, so the second finger has id 1.
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 320;
		}
		// Down and event times are 0, meta state is 0 and precision is 1 on both axes.
		return MotionEvent.obtain(0, 0, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
	
	@Test
	public void showsThePictureFittedAndZoomsAndDrags() throws Exception
	{
		OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("tempImage", Context.MODE_PRIVATE);
		Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		FullScreenActivity activity = Robolectric.setupActivity(FullScreenActivity.class);
		TouchImageView view = activity.findViewById(R.id.imageView);
		assertEquals(640, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		// 640 wide in a 320 wide view: half size, centred on the height.
		assertEquals(0.5f, values(view)[Matrix.MSCALE_X], 0.001f);
		// The picture is 480 * 0.5 = 240 high in a 640-high view, so it is offset by (640 - 240) /
		// 2 = 200.
		assertEquals(200, values(view)[Matrix.MTRANS_Y], 0.001f);
		
		// Two fingers spread from 200 to 300 apart.
		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 60));
		// Shifting 1 by the pointer index makes the second finger, at index 1, the one that goes
		// down.
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 260));
		view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 35, 285));
		view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 310));
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 310));
		view.onTouchEvent(touch(MotionEvent.ACTION_UP, 10));
		// Only growth is asserted, not an exact scale.
		float zoomed = values(view)[Matrix.MSCALE_X];
		assertTrue(zoomed > 0.5f);
		
		// A drag moves the zoomed picture.
		float x = values(view)[Matrix.MTRANS_X];
		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
		view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 130));
		view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 160));
		view.onTouchEvent(touch(MotionEvent.ACTION_UP, 160));
		// A 60-pixel finger move must shift the translation by more than 1 while the scale stays
		// as it was.
		assertNotEquals(x, values(view)[Matrix.MTRANS_X], 1f);
		assertEquals(zoomed, values(view)[Matrix.MSCALE_X], 0.001f);
	}
	
	@Test
	public void withoutAPictureLogsTheErrorAndShowsNothing()
	{
		// Deleting the file makes it absent whatever ran before this test.
		RuntimeEnvironment.getApplication().deleteFile("tempImage");
		FullScreenActivity activity = Robolectric.setupActivity(FullScreenActivity.class);
		assertNull(((TouchImageView) activity.findViewById(R.id.imageView)).getDrawable());
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
		{
			// The OR passes if any error line in the log starts with the exception name.
			logged |= item.type == Log.ERROR && item.msg.startsWith("java.io.FileNotFoundException");
		}
		assertTrue(logged);
	}
}
