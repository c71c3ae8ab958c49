/*
 * Shows, full screen in a TouchImageView, a bitmap decoded from the app-private file "tempImage".
 */
package com.velbebex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.io.FileInputStream;

public class FullScreenActivity extends AppCompatActivity
{	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_screen);
		
		TouchImageView imageView = findViewById(R.id.imageView);
		
		try
		{
			// The file must already exist in internal storage. If it is missing or cannot be read,
			// the error is logged and the view stays empty.
			FileInputStream stream = openFileInput("tempImage");
			Bitmap bitmap = BitmapFactory.decodeStream(stream);
			stream.close();
			imageView.setImageBitmap(bitmap);
		} catch (Exception ex)
		{
			LogHelper.printError(ex);
		}
	}
	
	@Override
	protected void onDestroy()
	{		
		super.onDestroy();
		
		// Asks the runtime to collect garbage once the screen and its bitmap are gone.
		System.gc();
	}
}
