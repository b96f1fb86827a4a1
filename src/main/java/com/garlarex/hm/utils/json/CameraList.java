/*
 * Keeps cameras in an ordered list, which backs the camera list adapter, and in a map keyed by
 * mac. A JSON response rebuilds both on the main thread and carries per-camera runtime state over
 * from the previous entries by id. It also stores account flags in AppPreferences.
 * beginRefreshingForSnapshots fetches snapshots on worker threads, sets each bitmap on the camera
 * the map holds, and posts an adapter refresh through mHandler. Timed runners on the updater
 * Handler repost themselves, and ClearRunner periodically re-arms a full refetch.
 */
package com.garlarex.hm.utils.json;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garlarex.hm.utils.AppPreferences;
import com.garlarex.hm.utils.HMWebServiceHelper;
import com.garlarex.hm.utils.StreamFresherUtility;
import com.garlarex.hm.widget.CamListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json object representation of the list of cameras
 * 
 */
public class CameraList {

    private List<Camera> cameraList;

    private HashMap<String, Camera> cameraMap;

    private boolean overwriteSnapshots;

    /**
     * Handler delays in milliseconds: 5 seconds for UpdateRunner and 60 seconds for ClearRunner.
     */
    final int updaterDelay = 5000;
    final int cleanerDelay = 60000;

    private Handler updater;
    private UpdateRunner updateRunner;
    private ClearRunner clearRunner;

    private Context mContext;

    /**
     * Binds to the Looper of the thread that builds this object, as does updater, so construction
     * needs a thread with a Looper; posted refreshes run on that thread.
     */
    Handler mHandler = new Handler();

    public CameraList() {
        cameraList = new ArrayList<Camera>();
        cameraMap = new HashMap<String, Camera>();
        updater = new Handler();
        updateRunner = new UpdateRunner();
        clearRunner = new ClearRunner();
    }

    public CameraList(String response, Context context) {
        this();
        createFromJsonString(response, context);
    }

    /**
     * Clears and then swaps in new collections, so a list returned earlier by getCameraList stays
     * empty and does not follow later changes.
     */
    public void clearList() {
        Log.e("Connectivity", "Clearing list");
        cameraList.clear();
        cameraMap.clear();
        cameraList = new ArrayList<Camera>();
        cameraMap = new HashMap<String, Camera>();
    }

    public List<Camera> getCameraList() {
        return cameraList;
    }

    @Override
    public String toString() {
        return "CameraList [cameraList=" + cameraList + "]";
    }

    public void createFromJsonString(final String jsonString, final Context context) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // the list backs the camera list's adapter: it changes on the main thread only
            final CountDownLatch changed = new CountDownLatch(1);
            // The calling thread blocks on the latch until the main thread has run the rebuild; if
            // interrupted, it returns without waiting further.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    createFromJsonString(jsonString, context);
                    changed.countDown();
                }
            });
            try {
                changed.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return;
        }
        try {
            JSONObject json = new JSONObject(jsonString);
            createFromJsonObject(json, context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	private void createFromJsonObject(JSONObject json, Context context)
			throws JSONException {
		//backup the list
		List<Camera> l = new ArrayList<Camera>(cameraList);
		// Cleared in place, so the list object the adapter holds is refilled rather than replaced.
		cameraList.clear();
    	cameraMap.clear();
		JSONArray cameraArray = json.getJSONArray("cameraList"); 
		for (int i = 0; i < cameraArray.length(); i++) {
			JSONObject object = cameraArray.getJSONObject(i);
			Camera c = new Camera(object);
			for (Camera cam : l) {
					// Ids match ignoring case, so "ab12" matches "AB12". The stream setters
					// restamp their dates to now and recompute freshness from the carried-over
					// address.
					if (cam.getCameraid().equalsIgnoreCase(c.getCameraid())){
						c.setLiveStream(cam.getLiveStream());
						c.setIsPlaying(cam.getIsPlaying());
						c.setRtspLiveStream(cam.getRtspLiveStream());
						c.setSnapshot(cam.getSnapshot());
						c.setGeoIn(cam.getGeoIn()); 
						c.setGeoWifiSSID(cam.getGeoWifiSSID());
						break;

					
				}

			}


			// Since the list was just cleared, addCamera merges only when the same id appears
			// twice in this response.
			addCamera(c);
		}
		
		AppPreferences.initPreferences(context.getApplicationContext());
		// newDevice 1 stores reg_device false and any other number stores true; a missing key
		// leaves the saved value as it was.
		if(json.has("newDevice"))
		{
		    int newDevice = json.getInt("newDevice");
		    if(newDevice == 1)
		    	AppPreferences.setPreference("reg_device", false);
		    else
		    	AppPreferences.setPreference("reg_device", true);		    	
		}
		
		// Only the key's presence counts: its value is never read, and a missing key does not
		// reset the preference.
		if(json.has("enableLoginNotifications"))
        {
		    AppPreferences.setPreference("enable_notification", true);                 
            
        }		
		if(json.has("authorisedDevicesCount"))
        {
			int val = json.getInt("authorisedDevicesCount");
			AppPreferences.setPreference("auth_device_count", val);	                
            
        }
	}

    public void addCamera(Camera c) {
        // contains compares by cameraId. A match copies c into the listed entry and into the map
        // entry stored under c's mac, and only a first-seen id is passed to StreamFresherUtility.
        if (cameraList.contains(c)) {
            cameraList.get(cameraList.indexOf(c)).copy(c);
            cameraMap.get(c.getMac()).copy(c);
        } else {
            cameraList.add(c);
            cameraMap.put(c.getMac(), c);
            StreamFresherUtility.addCamera(c);
        }
    }

    public void clearCurrentPlaying() {

        for (Camera c : cameraList) {
                c.setIsPlaying(false);
        }
    }

    public void beginRefreshingForSnapshots(Context context, CamListAdapter mAdapter) {
        // Forcing overwrite makes this first pass fetch every camera; pending runners are removed
        // before reposting, so repeated calls do not stack duplicate callbacks.
        overwriteSnapshots = true;
        refreshSnapshots(context, mAdapter);
        updater.removeCallbacks(updateRunner);
        updater.removeCallbacks(clearRunner);
        updater.postDelayed(updateRunner, updaterDelay);
        updater.postDelayed(clearRunner, cleanerDelay);
    }

    public void stopRefreshingForSnapshots() {
        // Only the timed runners stop; snapshot threads already started still finish and post
        // their adapter refresh.
        if (updater != null) {
            updater.removeCallbacks(updateRunner);
            updater.removeCallbacks(clearRunner);
        }
    }
    
    public Camera getCameraByMac(String mac) {
        return cameraMap.get(mac);
    }
    
    public Camera getCameraAtLocation(int location) {
        return cameraList.get(location);
    }
    
    /**
     * Each camera with no snapshot, or every camera while overwriteSnapshots is set, gets its own
     * thread; the flag is reset to false once all threads are started.
     */
    private void refreshSnapshots(Context context, CamListAdapter mAdapter) {
        this.mContext = context;
        for (int i = 0; i < cameraList.size(); i++) {
            Camera c = cameraList.get(i); 
            if (c.getSnapshot() == null || overwriteSnapshots) {
                new Thread(new getSnapshotForCamera(c,mAdapter, i)).start();
            }
        }
        overwriteSnapshots = false;
    }

    /**
     * Takes the list index as its single execute argument; the fetch runs in doInBackground, and
     * the map update and adapter refresh run in onPostExecute on the main thread, where a null
     * bitmap changes nothing.
     */
    private class GetSnapshotTask extends AsyncTask<Integer, Void, Bitmap> {

        private Camera camera;
        private CamListAdapter mAdapter;

        private int idx;

        public GetSnapshotTask(Camera c, CamListAdapter mAdapter) {
            this.camera = c;
            this.mAdapter = mAdapter;
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            Log.d("TAG", "Loading snapshot from server");
            idx = params[0];
            String snapshotUrl = "https://monitor.snapcloud.example/mobileApp/getImg.php?mac=" + camera.getMac();
            Bitmap bmp = HMWebServiceHelper.loadSnapshot(CameraList.this.mContext, snapshotUrl);
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result == null) { // Snapshot could not be loaded
            } else if (cameraMap.get(camera.getMac()) != null) {
                cameraMap.get(camera.getMac()).setSnapshot(result);
                Log.d("TAG", "Get snapshot.111111");
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private class UpdateRunner implements Runnable {

        @Override
        public void run() {
            // Its only work is reposting itself every 5 seconds until the callbacks are removed.
            updater.postDelayed(this, updaterDelay);
        }
    }
    
    private class ClearRunner implements Runnable  {

        @Override
        public void run() {
            // Every 60 seconds it sets the flag, so the next refreshSnapshots pass refetches all
            // cameras.
            overwriteSnapshots = true;
            updater.postDelayed(this, cleanerDelay);
        }
    }

	private class getSnapshotForCamera implements Runnable 
    {
        private CamListAdapter mAdapter;
        private Camera camera;
        private int idx;

        public getSnapshotForCamera(Camera camera, CamListAdapter mAdapter, int idx) 
        {
            this.camera = camera;
            this.mAdapter = mAdapter;
            this.idx = idx;
        }
        public void run() 
        {
            // Runs on its own thread. The camera is looked up again by mac so the bitmap lands on
            // whichever instance the map holds now, which may be a new one after a JSON rebuild;
            // the adapter refresh is posted to mHandler's thread.
            String url = "https://monitor.snapcloud.example/mobileApp/getImg.php?mac=" + camera.getMac();
            Bitmap bmp = HMWebServiceHelper.loadSnapshot(mContext, url);
            Camera current = cameraMap.get(camera.getMac());
            if(bmp != null && current != null)
            {
            	current.setSnapshot(bmp);
                Log.d("TAG", "Get snapshot.111111");
                mHandler.post(new Runnable() 
                {
                    
                    @Override
                    public void run() 
                    {
                        if(mAdapter != null)
                        	mAdapter.notifyDataSetChanged();
                        
                    }
                });
            }
        }
    };
}
