/*
 * Keeps a static table of Camera objects keyed by MAC address and passes stream freshness,
 * incoming and time-out flags to the matching camera. The map is created lazily by initialise,
 * which addCamera and setStreamIncoming call; the other methods read the map directly, so a camera
 * must have been added first. Flags for unknown MACs are ignored when written and read back as
 * false.
 */
package com.garlarex.hm.utils;

import android.util.Log;

import com.garlarex.hm.utils.json.Camera;

import java.util.HashMap;

public class StreamFresherUtility {

	private static HashMap<String, Camera> cameraMap;
	private static boolean initialised = false;
	
	public static void initialise(){
		if(!initialised){
			cameraMap = new HashMap<String, Camera>();
			initialised = true;
		}
	}
	public static void addCamera(Camera camera){
		if(!initialised){
			initialise();
		}
		// A camera whose MAC is already present replaces the earlier entry.
		cameraMap.put(camera.getMac(), camera);
	}
	public static void setStreamFreshness(String mac, boolean freshness){
		if(cameraMap.containsKey(mac)){
			Log.i("Refactor", "Setting stream fresh for cam: " + mac + " is? " + Boolean.toString(freshness));
			cameraMap.get(mac).setStreamIsFresh(freshness);
		}
	}
	public static boolean isStreamFresh(String mac){
		// The log lines are diagnostic only; the result comes from the final lookup.
		Log.i("Refactor", "Getting stream fresh for cam: "+ mac );
		if(cameraMap.containsKey(mac)){
			Log.i("Refactor", mac + " is contained");
			Log.d("Refactor", "Camera is fresh: " + Boolean.toString(cameraMap.get(mac).isStreamFresh()));
		}
		
		
		return cameraMap.containsKey(mac)? cameraMap.get(mac).isStreamFresh(): false;
	}
	public static void setStreamIncoming(String mac, boolean isIncoming){
		if(!initialised){
			initialise();
		}
		Log.i("Connectivity", "Stream is incoming " + Boolean.toString(isIncoming) + " for mac " + mac );
		if(cameraMap.containsKey(mac)){
			
			cameraMap.get(mac).setStreamIsIncoming(isIncoming);
		}
	}
	public static boolean isStreamIncoming(String mac){
		return cameraMap.containsKey(mac)? cameraMap.get(mac).isStreamIncoming(): false;
	}
	public static void setTimedOut(String mac, Boolean hasTimedOut){
		if(cameraMap.containsKey(mac)){
			cameraMap.get(mac).setTimedOut(hasTimedOut);
		}
	}
	public static boolean hasTimedOut(String mac){
		return cameraMap.containsKey(mac)? cameraMap.get(mac).isTimedOut(): false;
	}
}
