/*
 * Represents one camera, with settings read from a JSON object plus runtime stream state: playlist
 * and RTSP addresses, when each was set, freshness flags and a snapshot. setStreamIsFresh marks
 * both streams fresh and schedules a StreamRefresher on a private Timer, which later marks them
 * stale and sets the timed-out flag. Identity is cameraId alone, through equals and hashCode. copy
 * merges settings from a newer instance into an existing one.
 */
package com.garlarex.hm.utils.json;

import android.graphics.Bitmap;
import android.util.Log;

import com.garlarex.hm.utils.AppPreferences;

import java.io.Serializable;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Json Object to represent one camera object
 * 
 */
public class Camera implements Serializable {  

    private static final long serialVersionUID = 8511101509232742825L;
    
    /**
     * Several values are shared across fields (PRIVACY_ON and OFFLINE are both 0), so a constant
     * only means something next to its own field.
     */
    public static final int PRIVACY_ON = 0;
    public static final int PRIVACY_OFF = 1;
    public static final int RECORDING_ON = 1;
    public static final int RECORDING_OFF = 0;
    public static final int OFFLINE = 0;
    public static final int ONLINE = 1;
    public static final int STEP_COMPLETED = 0;
    public static final int NOTIFICATION_OFF = 0;
    public static final int NOTIFICATION_ON = 1;
    public static final int GEOLOCATION_OFF = 0;
    public static final int GEOLOCATION_ON = 1;
    public static final int SERVER_ISSUE = 1;

    
	private String cameraName;
	/**Mac address of this device*/
	private String mac;
	private String cameraId;
	private int privacy;
	private int recording;
	private int enableNotification;
	private boolean geoIn;
    private String geoWifiSSID;
	
	/**True if stream for this camera is connected**/
	private boolean isPlaying;  
	
	/**The URL for the main m3u8 playlist for this camera**/
	private String liveStream;
	private String rtspLiveStream;
	private Date liveStreamDate;  
	private Date rtspLiveStreamDate; 
	/**
	 * Transient, like the timer and refresher below: Java serialization skips them, so a
	 * deserialized Camera has them null, and setStreamIsFresh would then fail on the null timer.
	 */
	private transient Bitmap snapshot;
	/**True if we received a URL for m3u8 on the last request**/
	private boolean streamFresh;
	private boolean rtspStreamFresh;
	/**True if this camera is in the process of starting a connection**/
	private boolean streamIncoming;
	/**True once the freshness timeout has elapsed without the stream being refreshed*/
	private boolean streamTimedOut;
	private int isOnline;
	private int step;
	private String modelType;
	private String account;
	
	private int isGeoLocation;
	private double longitude;
	private double latitude;
	private int allowedVideoDuration;
	private int isServerIssue;
	


	/**
	 * Timer.schedule reads this as milliseconds, so StreamRefresher runs 875 seconds after the
	 * stream is marked fresh.
	 */
	final private int DELAY_15_MINUTES = 875000;  

	private transient Timer timeoutTimer;

	private transient StreamRefresher refresher;

	
    
    /**
     * new Timer() starts its own background thread, even though nothing is scheduled until
     * setStreamIsFresh(true).
     */
    public Camera() {
    	streamFresh = false;
    	rtspStreamFresh = false;
    	streamIncoming = false;
    	streamTimedOut = false;
    	timeoutTimer = new Timer();
    	refresher = new StreamRefresher();
    }

    /**
     * geoIn arrives as an int and only 1 counts as true; isOnline, step, modelType and the
     * remaining fields keep their defaults.
     */
    public Camera(String mac, String id, String cameraName, int privacy,
            int recording, int enable_notification,  
            int isGeoLocation, double longitude, double latitude, String account, int geoIn, String wifiSSID ) {
    	this();
    	this.mac = mac;
    	this.cameraId = id;
    	this.cameraName = cameraName;
    	this.privacy = privacy;
    	this.recording = recording;
    	this.enableNotification = enable_notification;
    	this.isGeoLocation = isGeoLocation;
    	this.longitude = longitude;
    	this.latitude = latitude;
    	this.account = account;
    	this.geoIn = geoIn == 1;
    	this.geoWifiSSID = wifiSSID;
    }

    /**
     * Repeats the no-arg setup instead of calling this(). With true, the id "-2" marks the
     * placeholder entry, which also makes isEmpty false.
     */
    public Camera(boolean empty) {
    	if (empty) {
    		cameraId = "-2"; 
    		//id for the empty view
    	}
    	streamFresh = false;
    	rtspStreamFresh = false;  
    	streamIncoming = false;
    	streamTimedOut = false;
    	timeoutTimer = new Timer();
    	refresher = new StreamRefresher();  
    }
    
    /**
     * Required keys are read in order, so a missing or mistyped key throws JSONException, which is
     * caught and printed. Fields read before it keep their values and the rest stay at defaults.
     * The last five keys use the lenient helpers, and account comes from saved preferences, not
     * from the JSON.
     */
    public Camera(JSONObject json) { 
    	this();
    	try {  
			cameraName  = json.getString("CameraName");
			cameraId  = json.getString("cameraid");
			privacy = json.getInt("privacy");
			recording = json.getInt("recording");
			enableNotification = json.getInt("enableNotification");
			mac  = json.getString("mac");
			isOnline = json.getInt("IsOnline");
			step = json.getInt("step");
			modelType = json.getString("camModelType");
			account = AppPreferences.getPreference("uname_save");
			isGeoLocation = getValidInt(json, "isGeoLocation");
			longitude = getValidDouble(json, "longitude");
			latitude = getValidDouble(json, "latitude");
			allowedVideoDuration = getValidInt(json, "allowedVideoDuration");
			isServerIssue = getValidInt(json, "serverIssue");
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
	/**
	 * In org.json, JSONObject.NULL equals null, so an absent key or a JSON null gives 0; a present
	 * value that is not a number still throws.
	 */
	public int getValidInt(JSONObject json, String element) throws JSONException {
		return json.has(element) && !json.get(element).equals(null) ? json.getInt(element) : 0 ;
	}
	
	public double getValidDouble(JSONObject json, String element) throws JSONException {
		return json.has(element) && !json.get(element).equals(null) ? json.getDouble(element) : 0 ;
	}

	public String getCameraName() {
		return cameraName;
	}
	public String getMac() {
		return mac;
	}
	public String getCameraid() {
		return cameraId;
	}
	public String getLiveStream() {
		return liveStream;
	}
    public String getRtspLiveStream() {
        return rtspLiveStream;
    }

	public int getPrivacy() {
		return privacy;
	}
	public int getRecording() {
		return recording;
	}
	public int getEnableNotification() {
		return enableNotification;
	}

	public int getIsOnline() {
		return isOnline;
	}
	public int getStep() {
		return step;
	}
	public boolean getIsPlaying() {
		return this.isPlaying;
	}

	public boolean isStreamFresh() {  
	   return this.streamFresh;	
	}

	public boolean isRtspStreamFresh() {  
	   return this.rtspStreamFresh;    
	}
	public boolean isStreamIncoming() {
		return this.streamIncoming;
	}
	public boolean isTimedOut()	{
		return this.streamTimedOut; 
	}
	
	public Bitmap getSnapshot() {
		return this.snapshot;
	}
	
	public String getModelType() {
		return modelType;
	}
	
	public String getAccount() {
        return account;
    }

	public Date getLiveStreamDate() {
		return liveStreamDate;
	}
	public Date getRtspLiveStreamDate() {
	    return rtspLiveStreamDate;
	}
	
	public boolean getGeoIn() {
        return geoIn;
    }
    
    public void setGeoIn(boolean bIn) {
        this.geoIn = bIn;
    }

    public String getGeoWifiSSID() {
        return geoWifiSSID;
    }

    public void setGeoWifiSSID(String wifiSSID) {
        this.geoWifiSSID = wifiSSID;
    }
	public void setCameraName(String cameraName) {
		this.cameraName = cameraName;
	}
	
	public void setMac(String mac) {
		this.mac = mac;
	}
	
	public void setCameraId(String cameraId) {
		this.cameraId = cameraId;
	}

	/**
	 * The date is stamped even for a null or empty address; the fresh flag is true only for a
	 * non-empty one, and the timeout timer is not touched.
	 */
	public void setLiveStream(String liveStream) {
	    this.liveStream = liveStream;
        liveStreamDate = new Date();  
        streamFresh = true;
		if (liveStream == null || liveStream.isEmpty()) {
			streamFresh = false;
		}
	}

	/**
	 * Follows the same rule as setLiveStream, for the RTSP address with its own date and flag.
	 */
	public void setRtspLiveStream(String rtspLiveStream) {
	     this.rtspLiveStream = rtspLiveStream;
        rtspLiveStreamDate = new Date();  
        rtspStreamFresh = true;
        if (rtspLiveStream == null || rtspLiveStream.isEmpty()) {
            rtspStreamFresh = false;
        }
    }
	
	public void setPrivacy(int privacy) {
		this.privacy = privacy;
	}
	public void setRecording(int recording) {
		this.recording = recording;
	}
	public void setEnableNotification(int enableNotification) {
		this.enableNotification = enableNotification;
	}

	
	public void setIsOnline(int isOnline) {
		this.isOnline = isOnline;
	}
	public void setStep(int step) {
		this.step = step;
	}

	public void setIsPlaying(boolean isPlaying){
		this.isPlaying = isPlaying;
	}

	/** Marks both streams fresh or stale; when fresh, restarts the timeout
	 *  after which the streams are marked stale again.
	 * @param fresh
	 */
	public void setStreamIsFresh(boolean fresh){  

    	streamFresh = fresh;
    	rtspStreamFresh = fresh;

    	// A cancelled Timer can never schedule again, and a TimerTask can be scheduled only once,
    	// so a new pair is made below. Cancelling first discards any pending timeout, so the
    	// countdown restarts from now.
    	timeoutTimer.cancel();
        timeoutTimer.purge();
		
		// streamTimedOut is not cleared here; only setTimedOut(false) clears it.
		if (streamFresh) {	
        	Log.d("Connectivity", "Adding in the delay hander for mac " + mac);
    		timeoutTimer = new Timer();
    		refresher = new StreamRefresher();
    		timeoutTimer.schedule(refresher, DELAY_15_MINUTES);
    	}	  	
    	else {
    		Log.w("Connectivity", "Removing the delay hander for mac " + mac);
    	}
    }
	/** Marks whether a connection for this camera is about to be established.
	 * @param incoming
	 */
	public void setStreamIsIncoming(boolean incoming){
    	streamIncoming = incoming;  
    } 
	public void setTimedOut(boolean timedOut) {
		this.streamTimedOut = timedOut;
	}
	public void setSnapshot(Bitmap snapshot)	{
		this.snapshot = snapshot;
	}
	
	
	
	public int isGeoLocation() {
        return isGeoLocation;
    }

    public void setGeoLocation(int isGeoLocation) {
        this.isGeoLocation = isGeoLocation;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
	
	public int getAllowedVideoDuration() {
        return allowedVideoDuration;
    }

    public void setAllowedVideoDuration(int allowedVideoDuration) {
        this.allowedVideoDuration = allowedVideoDuration;
    }
    
	public int isServerIssue() {
        return isServerIssue;
    }

    public void setServerIssue(int isServerIssue) {
        this.isServerIssue = isServerIssue;
    }

	/**
	 * Hashing and equality use only cameraId, so two instances with the same id count as one for
	 * List.contains and indexOf in CameraList, whatever their mac or name.
	 */
	@Override
	public int hashCode() { 
		final int prime = 31; 
		int result = 1;
		result = prime * result
				+ ((cameraId == null) ? 0 : cameraId.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) 
			return true;
		else if (obj == null) 
			return false;
		else if (getClass() != obj.getClass())
			return false;
		Camera other = (Camera) obj;
		if (cameraId == null) {
			if (other.cameraId != null) {  
				return false;
			}
		} else if (!cameraId.equals(other.cameraId)) {
			return false;
		}
		return true;
	}
	
	
	/**
	 * Overwrites settings and ids from c, but not cameraName, modelType, account, stream
	 * addresses, snapshot or geo fields, and leaves freshness and the timer alone.
	 */
	public void copy(Camera c){
		this.privacy = c.getPrivacy();
		this.recording = c.getRecording();
		this.enableNotification = c.getEnableNotification();
		this.mac = c.getMac();
		this.isOnline = c.getIsOnline();
		this.step = c.getStep();
		this.cameraId = c.getCameraid();
		this.isGeoLocation = c.isGeoLocation();
		this.latitude = c.getLatitude();
		this.longitude = c.getLongitude();
		this.allowedVideoDuration = c.getAllowedVideoDuration();
		this.isServerIssue = c.isServerIssue();
	}

	@Override
	public String toString() {
		return "Camera [CameraName=" + cameraName + ", privacy=" + privacy
				+ ", recording=" + recording + ", enableNotification="
				+ enableNotification + ", mac=" + mac + ", IsOnline="
				+ isOnline + ", step=" + step + ", cameraid=" + cameraId + "]";
	}

	/**
	 * Runs when the freshness timeout has elapsed and marks the streams stale.
	 *
	 */
	private class StreamRefresher extends TimerTask {  
		@Override
		public void run()	{  
			Log.i("Connectivity", "StreamRefresher: setting mac unfresh: " + mac);  
			// Runs on the Timer's thread; streamTimedOut stays true until setTimedOut(false) is
			// called.
			streamFresh = false; 
			rtspStreamFresh = false;
			streamTimedOut = true;
		}
	}

    /**
     * True only when name, mac and id are all null, as after the no-arg constructor or new
     * Camera(false); new Camera(true) has id "-2" and is not empty.
     */
    public boolean isEmpty() {
		return cameraName == null && mac == null && cameraId == null;
		
	}


	
}
