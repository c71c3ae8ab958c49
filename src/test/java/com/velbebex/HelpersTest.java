/*
 * Robolectric tests of the two helpers: the message format each LogHelper method writes at error
 * level under the tag ".", and ToastHelper keeping one static Toast across calls.
 */
package com.velbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest
{
	@Test
	public void logHelperWritesErrorLines()
	{
		// The lines are expected in this order, one per call, as listed in the assertion below.
		LogHelper.printArray(new Object[]{1, 2, 3});
		LogHelper.printInt("px", 4, 5);
		LogHelper.printLong(7, 8);
		LogHelper.printBoolean(false, "flag");
		LogHelper.print("");
		
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("."))
		{
			assertEquals(Log.ERROR, item.type);
			lines.add(item.msg);
		}
		assertEquals(List.of("1 - 2 - 3", "4 - 5 px", "7, 8", "flag is false", "."), lines);
	}
	
	@Test
	public void toastHelperReusesOneToast()
	{
		// Cleared so the first show creates the Toast itself.
		ToastHelper.mToast = null;
		ToastHelper.show(RuntimeEnvironment.getApplication(), "first", Toast.LENGTH_SHORT);
		Toast toast = ToastHelper.mToast;
		ToastHelper.show(RuntimeEnvironment.getApplication(), "second", Toast.LENGTH_SHORT);
		// The second show reuses the same Toast, and only its text changes.
		assertSame(toast, ToastHelper.mToast);
		assertEquals("second", ShadowToast.getTextOfLatestToast());
	}
}
