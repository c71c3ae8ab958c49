/*
 * Holds an array of camera-detected faces with a time value, both set once in the constructor and
 * only read afterwards.
 */
package com.velbebex;

import android.hardware.Camera;

public class FaceHistoryItem
{
	private Camera.Face[] faces = null;
	private long time = 0;
	
	public FaceHistoryItem(Camera.Face faces[], long time){
		this.faces = faces;
		this.time = time;
	}
	
	public Camera.Face[] getFaces()
	{
		return faces;
	}
	
	public long getTime(){
		return time;
	}
}
