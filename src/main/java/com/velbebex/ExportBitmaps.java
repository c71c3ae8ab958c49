/*
 * Saves a list of bitmaps as separate full-quality JPEGs on a background thread, collecting their
 * file Uris in list order. Any failure on any bitmap ends the loop and returns null in place of
 * the list, and files written before it stay on disk. onPostExecute then sends all the Uris to one
 * multi-item share chooser or shows a toast, depending on the share flag.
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
import java.util.ArrayList;
import java.util.Date;

public class ExportBitmaps extends AsyncTask<Void, Void, ArrayList<Uri>>
{
	// Members
	private boolean						mShare		= true;
	private Activity					mActivity	= null;
	/**
	 * Index i of this list matches index i of the returned Uri list.
	 */
	private ArrayList<Bitmap>			mBitmaps	= null;
	
	public ExportBitmaps(boolean share, Activity activity, ArrayList<Bitmap> bitmaps)
	{
		mShare = share;
		mActivity = activity;
		mBitmaps = bitmaps;
	}
	
	@Override
	protected ArrayList<Uri> doInBackground(Void... params)
	{
		// Objects
		ArrayList<Uri> location = new ArrayList<Uri>();
		String extension = ".jpg";
		boolean writable = false;
		String timeStamp = null;
		File dir = null;
		String fileLocation = "Face Camera";
		String storageState = Environment.getExternalStorageState();
		
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"dd-MM-yyyy-HH-mm-ss");
		
		// No bitmaps? Exit
		if (mBitmaps == null)
		{
			// An empty list is not caught here: the loop does nothing and an empty Uri list comes
			// back, which onPostExecute treats as success.
			return null;
		}
		
		// Check if external storage is writable
		writable = Environment.MEDIA_MOUNTED.equals(storageState);
		
		for (int i = 0; i < mBitmaps.size(); i++)
		{			
			// Try to save it
			try
			{	
				// The loop index is appended so that bitmaps saved in the same second get distinct
				// names: the seconds field followed by 0, 1, 2, and so on.
				timeStamp = simpleDateFormat.format(new Date()) + i;
				
				// The folder is worked out again on every pass, but with the same inputs it always
				// gives the same result.
				if (!writable)
				{
					dir = new File(fileLocation);
				} else
				{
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
				
				// A name clash on any bitmap discards the whole result, even for images already
				// saved.
				if (mediaFile.exists())
				{
					return null;
				} else
				{
					mediaFile.createNewFile();
				}		
				
				// The Uri is added before writing, and if the write throws, the whole list is
				// dropped because null is returned.
				location.add(Uri.fromFile(mediaFile));
				
				FileOutputStream fos = new FileOutputStream(mediaFile);
				mBitmaps.get(i).compress(Bitmap.CompressFormat.JPEG, 100, fos);
				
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
				// Out of memory on any bitmap aborts the remaining ones as well.
				System.gc();
				return null;
			}			
		}
		
		return location;
	}
	
	@Override
	protected void onPostExecute(ArrayList<Uri> uri)
	{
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
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND_MULTIPLE);
					intent.setType("image/jpeg");
					intent.putExtra(Intent.EXTRA_TEXT, "Images shared from Face Camera app");
					intent.putExtra(Intent.EXTRA_TITLE, "Images shared from Face Camera app");
					intent.putExtra(Intent.EXTRA_SUBJECT, "Images shared from Face Camera app");
					// The Uris go as a parcelable ArrayList because ACTION_SEND_MULTIPLE expects
					// EXTRA_STREAM as a list.
					intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uri);
					mActivity.startActivity(Intent.createChooser(intent, "Share Images"));
				}
			} else
			{
				ToastHelper.show(mActivity, uri == null ? "Something went wrong..." : "Pictures successfully saved!", Toast.LENGTH_SHORT);
			}
		}
	}
}
