/*
 * Static logcat helpers, all at error level: most join values into one line under the tag ".",
 * while printAll and printError build the tag from the calling file and method read off the
 * current thread's stack. The joining methods share one pattern, a position counter that puts a
 * separator between values but not after the last, with an optional message appended after a
 * space.
 */
package com.velbebex;

import android.graphics.Bitmap;
import android.util.Log;

public class LogHelper
{
	// Print array
	public static void printArray(Object[] array)
	{		
		// For {1, "a", null} this logs "1 - a - null"; an empty array logs an empty string, and a
		// null array throws NullPointerException at array.length.
		StringBuilder builder = new StringBuilder("");
		int length = array.length;
		int count = 1;
		String text = null;
		
		for (Object value : array)
		{
			builder.append(String.valueOf(value));
			
			if (count < length)
			{
				builder.append(" - ");
			}
			
			count++;
		}
		
		text = builder.toString();
		// Every line goes out through Log.e with the fixed tag ".", whatever its content.
		Log.e(".", text);
	}
	
	public static void printArray(String message, Object[] array)
	{		
		StringBuilder builder = new StringBuilder("");
		int length = array.length;
		int count = 1;
		String text = null;
		
		for (Object value : array)
		{
			builder.append(String.valueOf(value));
			
			if (count < length)
			{
				builder.append(" - ");
			}
			
			count++;
		}
		
		// The message follows the values, so {1, 2} with "x" logs "1 - 2 x".
		builder.append(" " + message);
		
		text = builder.toString();
		Log.e(".", text);
	}
	
	// Print integer number
	public static void printInt(int... values)
	{		
		StringBuilder builder = new StringBuilder("");
		int length = values.length;
		int count = 1;
		String text = null;
		
		// Each int is boxed to an Integer by the Object loop variable before String.valueOf turns
		// it into text.
		for (Object value : values)
		{
			builder.append(String.valueOf(value));
			
			if (count < length)
			{
				builder.append(" - ");
			}
			
			count++;
		}
		
		text = builder.toString();
		Log.e(".", text);
	}
	
	// Print integer number
	public static void printInt(String message, int... values)
	{
		StringBuilder builder = new StringBuilder("");
		int length = values.length;
		int count = 1;
		String text = null;
		
		for (Object value : values)
		{
			builder.append(String.valueOf(value));
			
			if (count < length)
			{
				builder.append(" - ");
			}
			
			count++;
		}
		
		builder.append(" " + message);
		
		text = builder.toString();
		Log.e(".", text);
	}
	
	// Print long number
	public static void printLong(long... values)
	{
		StringBuilder builder = new StringBuilder("");
		int length = values.length;
		int count = 1;
		String text = null;
		
		for (Object value : values)
		{
			builder.append(String.valueOf(value));
			
			if (count < length)
			{
				// The long helpers separate with ", " rather than " - ", so {1, 2} logs "1, 2".
				builder.append(", ");
			}
			
			count++;
		}
		
		text = builder.toString();
		Log.e(".", text);
	}
	
	// Print long number
	public static void printLong(String message, long... values)
	{
		StringBuilder builder = new StringBuilder("");
		int length = values.length;
		int count = 1;
		String text = null;
		
		for (Object value : values)
		{
			builder.append(String.valueOf(value));
			
			if (count < length)
			{
				builder.append(", ");
			}
			
			count++;
		}
		
		builder.append(" " + message);
		
		text = builder.toString();
		Log.e(".", text);
	}
	
	// Print float number
	public static void printFloat(float... values)
	{		
		StringBuilder builder = new StringBuilder("");
		int length = values.length;
		int count = 1;
		String text = null;
		
		for (Object value : values)
		{
			builder.append(String.valueOf(value));
			
			if (count < length)
			{
				builder.append(" - ");
			}
			
			count++;
		}
		
		text = builder.toString();
		Log.e(".", text);
	}
	
	// Print float number
	public static void printFloat(String message, int... values)
	{
		StringBuilder builder = new StringBuilder("");
		int length = values.length;
		int count = 1;
		String text = null;
		
		for (Object value : values)
		{
			builder.append(String.valueOf(value));
			
			if (count < length)
			{
				builder.append(" - ");
			}
			
			count++;
		}
		
		builder.append(" " + message);
		
		text = builder.toString();
		Log.e(".", text);
	}
	
	// Print double
	public static void printDouble(float... values)
	{		
		StringBuilder builder = new StringBuilder("");
		int length = values.length;
		int count = 1;
		String text = null;
		
		for (Object value : values)
		{
			builder.append(String.valueOf(value));
			
			if (count < length)
			{
				builder.append(" - ");
			}
			
			count++;
		}
		
		text = builder.toString();
		Log.e(".", text);
	}
	
	// Print double
	public static void printDouble(String message, int... values)
	{
		StringBuilder builder = new StringBuilder("");
		int length = values.length;
		int count = 1;
		String text = null;
		
		for (Object value : values)
		{
			builder.append(String.valueOf(value));
			
			if (count < length)
			{
				builder.append(" - ");
			}
			
			count++;
		}
		
		builder.append(" " + message);
		
		text = builder.toString();
		Log.e(".", text);
	}
	
	// Print boolean
	public static void printBoolean(boolean value)
	{		
		if (value)
		{
			Log.e(".", "true");
		} else
		{
			Log.e(".", "false");
		}
	}
	
	// Print boolean
	public static void printBoolean(boolean value, String message)
	{
		// A null or empty message logs the bare value; otherwise, for example, "ready" with false
		// logs "ready is false".
		if (message == null || message.length() == 0)			
		{		
			if (value)
			{
				Log.e(".", "true");
			} else
			{
				Log.e(".", "false");
			}
		} else
		{
			if (value)
			{
				Log.e(".", message + " is true");
			} else
			{
				Log.e(".", message + " is false");
			}
		}
	}
	
	// Print logcat message
	public static void print()
	{
		// Logs a bare "." as a marker line.
		Log.e(".", ".");
	}
	
	// Print logcat message
	public static void print(String text)
	{
		// Null or empty text is replaced by ".".
		if (text == null || text.length() == 0)
		{
			Log.e(".", ".");
		} else
		{
			Log.e(".", text);
		}
	}
	
	// Print logcat message
	public static void print(String file, String text)
	{
		// The first argument becomes the log tag; the text gets the same "." substitution as
		// print(String).
		if (text == null || text.length() == 0)
		{
			Log.e(file, ".");
		} else
		{
			Log.e(file, text);
		}
	}
	
	// Print logcat message
	public static void printAll(String text)
	{
		// The tag comes from the stack frame at index 3, which this helper reads as its caller;
		// calling it through another wrapper method shifts that frame and names the wrapper
		// instead.
		if (text == null || text.length() == 0)
		{
			text = ".";
		}
		
		// Print out the file, method
		String file = Thread.currentThread().getStackTrace()[3].getFileName();
		// Stripping ".java" turns a file name like "FullScreenActivity.java" into
		// "FullScreenActivity", so a call from FullScreenActivity.onCreate is tagged
		// "FullScreenActivity - onCreate()".
		file = file.replace(".java", "");
		String method = Thread.currentThread().getStackTrace()[3].getMethodName();
		Log.e(file + " - " + method + "()", text);
	}
	
	// Print logcat message
	public static void printAll()
	{		
		// Print out the file, method
		String file = Thread.currentThread().getStackTrace()[3].getFileName();
		// Same caller lookup as printAll(String), logging "." as the message.
		file = file.replace(".java", "");
		String method = Thread.currentThread().getStackTrace()[3].getMethodName();
		Log.e(file + " - " + method + "()", ".");
	}
	
	
	// Print exception
	public static void printError(Error ex)
	{
		// Print the error with the calling file and method
		String message = ex.toString();
		// Only ex.toString(), the class name and message, is logged; the stack trace of the error
		// itself is not printed.
		String file = Thread.currentThread().getStackTrace()[3].getFileName();
		file = file.replace(".java", "");
		String method = Thread.currentThread().getStackTrace()[3].getMethodName();
		Log.e(file + " - " + method + "()", message);
	}
	
	// Print exception
	public static void printError(Exception ex)
	{
		// Print the exception with the calling file and method
		String message = ex.toString();
		// For the exception caught in FullScreenActivity.onCreate, this logs its toString() under
		// the tag "FullScreenActivity - onCreate()", read from frame 3 as in printAll.
		String file = Thread.currentThread().getStackTrace()[3].getFileName();
		file = file.replace(".java", "");
		String method = Thread.currentThread().getStackTrace()[3].getMethodName();
		Log.e(file + " - " + method + "()", message);
	}
	
	// Print bitmap size
	public static void printBitmapSize(Bitmap bitmap)
	{
		// A 640 by 480 bitmap logs "width: 640, height: 480"; a null bitmap throws
		// NullPointerException.
		Log.e(".", "width: " + bitmap.getWidth() + ", height: "
				+ bitmap.getHeight());
	}
}
