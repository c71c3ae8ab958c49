/*
 * Writes one bitmap as a full-quality JPEG on a background thread, names it after the current
 * time, and then reports the result on the UI thread. doInBackground returns the file Uri, or null
 * when there is no bitmap, the folder cannot be made, a file of that name already exists, or
 * writing fails. onPostExecute takes that Uri and, depending on the share flag given to the
 * constructor, opens a share chooser or shows a toast. The activity is used both for the media
 * scan and for showing the result.
 */
package com.velbebex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Saves one bitmap as a JPEG in the background. It returns the file Uri, or null if any step
 * fails, and then either shares the file or confirms the save, telling of a failure in both.
 */
public class ExportBitmap extends AsyncTask<Void, Void, Uri>
{
	// Members
	private boolean mShare = true;
	private Bitmap mBitmap = null;
	private Activity mActivity = null;
	
	/**
	 * The share flag is read only in onPostExecute, and the activity and bitmap are kept until the
	 * task runs.
	 */
	public ExportBitmap(boolean share, Activity activity, Bitmap bitmap)
	{
		mShare = share;
		mActivity = activity;
		mBitmap = bitmap;
	}
	
	@Override
	protected Uri doInBackground(Void... params)
	{
		Uri saveLocation = null;
		String extension = ".jpg";
		boolean writable = false;
		String timeStamp = null;
		File dir = null;
		String fileLocation = "Face Camera";
		String storageState = Environment.getExternalStorageState();
		
		
		// Names are exact to the second, so two saves in the same second get the same name, and
		// the second one stops at the exists check below.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss");
		
		if (mBitmap == null)
		{
			return null;
		}
		
		// Check if external storage is writable
		writable = Environment.MEDIA_MOUNTED.equals(storageState);
		try
		{
			timeStamp = simpleDateFormat.format(new Date());
			
			// When storage is not mounted, the folder name is a path relative to the process
			// working directory.
			if (!writable)
			{
				dir = new File(fileLocation);	
			} else
			{
				// Otherwise the folder sits under the shared public Pictures directory.
				dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
						fileLocation);
			}			
			
			// Create folder if it doesn't exist
			if (!dir.exists())
			{
				if (!dir.mkdirs())
				{
					return null;
				}
			}
			
			// Create a media file name
			File mediaFile = new File(dir, timeStamp + extension);
			
			// An existing file is never overwritten, and the caller sees null as a failure.
			if (mediaFile.exists())
			{
				return null;
			} else
			{
				mediaFile.createNewFile();
			}
			
			// The Uri is taken before the bytes are written, but it is returned only if nothing
			// below throws.
			saveLocation = Uri.fromFile(mediaFile);
			
			FileOutputStream fos = new FileOutputStream(mediaFile);
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			
			// Registers the new path with the media store so galleries can list it, and nothing is
			// done once the scan completes.
			MediaScannerConnection.scanFile(mActivity, new String[]{mediaFile.toString()},
					null, new MediaScannerConnection.OnScanCompletedListener()
			{
				@Override
				public void onScanCompleted(String path, Uri uri)
				{
					
				}
			});
			
			fos.flush();
			fos.close();
		} catch (IOException e)
		{
			return null;
		} catch (OutOfMemoryError e)
		{
			// Running out of memory while compressing is reported as null instead of ending the
			// app, after asking the runtime to collect garbage.
			System.gc();
			return null;
		}
		
		return saveLocation;
	}
	
	@Override
	protected void onPostExecute(Uri uri)
	{
		// A cancelled task gives no feedback at all.
		if (!isCancelled())
		{
			if (mShare)
			{
				// Check Uri
				if (uri == null)
				{
					ToastHelper.show(mActivity, "Something went wrong...", Toast.LENGTH_SHORT);
				} else
				{
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("image/jpeg");
					share.putExtra(Intent.EXTRA_STREAM, uri);
					share.putExtra(Intent.EXTRA_TEXT, "Image shared from Face Camera app");
					share.putExtra(Intent.EXTRA_TITLE, "Image shared from Face Camera app");
					share.putExtra(Intent.EXTRA_SUBJECT, "Image shared from Face Camera app");
					mActivity.startActivity(Intent.createChooser(share, "Share Image"));
				}
			} else
			{
				// In save-only mode, success or failure is shown by a toast alone.
				ToastHelper.show(mActivity, uri == null ? "Something went wrong..." : "Picture successfully saved!", Toast.LENGTH_SHORT);
			}
		}
	}
}
