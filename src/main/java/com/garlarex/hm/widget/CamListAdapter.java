/*
 * Binds each Camera of a CameraList to an inflated list row and turns the camera's privacy,
 * recording, notification and geofence values into selected and enabled states on the row's
 * buttons. When a camera is offline or its setup is incomplete, the row shows an attention message
 * instead of the buttons. Every button click goes through onClick, which dispatches on the view
 * id. Each handler finds the Camera by the mac stored in the button's DataHolder tag, changes the
 * model value, starts a settings task and then updates the buttons that depend on it. The play
 * path either opens a video activity at once, polls on a background thread for a fresh stream, or
 * fetches a stream URL with an AsyncTask; the progress HUD field is shared along that path.
 */
package com.garlarex.hm.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlarex.hm.app.HMDashBoardPhone;
import com.garlarex.hm.app.HMVLCVideoActivity;
import com.garlarex.hm.app.HMVideoActivity;
import com.garlarex.hm.app.R;
import com.garlarex.hm.app.StreamVideo;
import com.garlarex.hm.os.AbstractCamSettingsTask;
import com.garlarex.hm.utils.AndroidUtils;
import com.garlarex.hm.utils.AppPreferences;
import com.garlarex.hm.utils.GeoLocationListener;
import com.garlarex.hm.utils.HMWebServiceHelper;
import com.garlarex.hm.utils.StreamFresherUtility;
import com.garlarex.hm.utils.beans.LiveStreamURIBean;
import com.garlarex.hm.utils.json.Camera;
import com.garlarex.hm.utils.json.CameraList;

import io.vov.vitamio.activity.VideoActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class CamListAdapter extends ArrayAdapter<Camera> implements
		View.OnClickListener {

	/**
	 * Holds only the most recently started settings task; each update method replaces it.
	 */
	private AbstractCamSettingsTask updaterTask;

	private int						mResId;

	protected String				mUname;

	private LayoutInflater			mInflater;

	protected CameraList			cameraList;

	protected Context				mContext;

	private GeoLocationListener mGeoLocationListener;
	/**
	 * Progress HUD shared by PlayButtonClicked, LiveStreamViewerTask, RetryStreamViewer and
	 * runVideoFragment; any of them may dismiss it.
	 */
	ProgressHUD progress;

	/**
	 * Per-binding link from a row's views to its camera's mac; it is set as the tag of every
	 * button so click handlers can reach both the model and the sibling buttons.
	 */
	public static class DataHolder {
		public HomeListItemHolder	mHolder;
		public String				mac;
	}

	public static class HomeListItemHolder {
		public TextView		txtTitle;
		public ImageView	btnVideoPlay;
		public ImageView	snapshot;
		public ImageButton	btnConnection;
		public ImageButton	btnMotionRec;
		public ImageButton	btnNotification;
		public ImageButton btnGeofence;
		public LinearLayout	buttonLayout;
		public LinearLayout attentionMsgLayout;
		public TextView attentionMsgHeader;
		public TextView attentionSummary;


	}

	public CamListAdapter(Context context, int resourceId, CameraList camList,
			String u_name,GeoLocationListener listener) {
		// The base adapter counts items from camList.getCameraList(), while getView reads through
		// cameraList.getCameraAtLocation, so both must give the same cameras in the same order.
		super(context, resourceId, camList.getCameraList());
		mContext = context;
		mResId = resourceId;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		cameraList = camList;
		mUname = u_name;
		mGeoLocationListener = listener;
		// Fonts are loaded from assets once here rather than on every row bind.
		ubuntu_r = Typeface.createFromAsset(mContext.getAssets(), "ubuntu_r.ttf");
		ubuntu_m = Typeface.createFromAsset(mContext.getAssets(), "ubuntu_m.ttf");

		// Preferences are initialised up front because NotificationButtonClicked writes to them.
		AppPreferences.initPreferences(mContext.getApplicationContext());
	}


	public Camera getCameraByMacId(String macId) {

		return cameraList.getCameraByMac(macId);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Returning false makes whole rows unselectable; only the buttons inside a row react to
	 * touches.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	private Typeface ubuntu_r;
	private Typeface ubuntu_m;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view without a holder tag is treated like a new one and inflated again.
		if (convertView == null || convertView.getTag() == null) {
			final HomeListItemHolder holder = new HomeListItemHolder();
			// Inflated with a null parent, so the row's root must be a RelativeLayout or the cast
			// fails.
			convertView = (RelativeLayout) mInflater.inflate(mResId, null);
			holder.txtTitle = (TextView) convertView
					.findViewById(R.id.li_livecam_camname);
			holder.txtTitle.setTypeface(ubuntu_m);
			holder.btnVideoPlay = (ImageView) convertView
					.findViewById(R.id.li_livecam_video_play);
			holder.snapshot = (ImageView) convertView
					.findViewById(R.id.li_livecam_snapshot);
			holder.btnConnection = (ImageButton) convertView
					.findViewById(R.id.btn_connection);

			holder.btnMotionRec = (ImageButton) convertView
					.findViewById(R.id.btn_motion_recording);
			holder.btnNotification = (ImageButton) convertView
					.findViewById(R.id.btn_notification);
			holder.btnGeofence = (ImageButton) convertView
					.findViewById(R.id.btn_geofence);

			holder.buttonLayout = (LinearLayout) convertView
					.findViewById(R.id.cam_setting_buttons_layout);
			holder.attentionMsgLayout = (LinearLayout) convertView
					.findViewById(R.id.video_attention_msg_layout);
			holder.attentionMsgHeader = (TextView) convertView.findViewById(R.id.hm_msg_video_attention_header);
			holder.attentionSummary = (TextView) convertView.findViewById(R.id.hm_msg_video_attention_summary);

			// Register listeners
			holder.btnVideoPlay.setOnClickListener(this);
			// The adapter itself is the listener for all five buttons; onClick tells them apart by
			// view id.
			holder.btnConnection.setOnClickListener(this);
			holder.btnMotionRec.setOnClickListener(this);
			holder.btnNotification.setOnClickListener(this);
			holder.btnGeofence.setOnClickListener(this);

			// These look up the same views already stored in the holder and only set their
			// typefaces.
			TextView txtRunVideo = (TextView) convertView.findViewById(R.id.hm_msg_video_attention_header);
			txtRunVideo.setTypeface(ubuntu_m);
			TextView txtVideoMessage = (TextView) convertView.findViewById(R.id.hm_msg_video_attention_summary);
			txtVideoMessage.setTypeface(ubuntu_r);

			convertView.setTag(holder);
		}

		final HomeListItemHolder holder = (HomeListItemHolder) convertView
				.getTag();

		Camera camera = cameraList.getCameraAtLocation(position);
		// A new DataHolder is made on every bind because recycled views may now show a different
		// camera; the button tags are overwritten below.
		final DataHolder dHolder = new DataHolder();
		dHolder.mHolder = holder;
		dHolder.mac = camera.getMac();

		holder.txtTitle.setText(camera.getCameraName());

		// A selected connection button means PRIVACY_ON, and in the branches below that is the
		// state in which the other controls are enabled.
		holder.btnConnection.setSelected(camera.getPrivacy() == Camera.PRIVACY_ON);
		holder.btnMotionRec.setSelected(camera.getRecording() == Camera.RECORDING_ON);
		holder.btnNotification.setSelected(camera.getEnableNotification() == Camera.NOTIFICATION_ON);
		holder.btnGeofence.setSelected(camera.isGeoLocation() == Camera.GEOLOCATION_ON);

		// A server issue disables and deselects every control except that the connection button
		// keeps its selection.
		if (camera.isServerIssue() == Camera.SERVER_ISSUE) {
			holder.btnConnection.setEnabled(false);
			holder.btnVideoPlay.setSelected(false);
			holder.btnVideoPlay.setEnabled(false);
			holder.btnMotionRec.setSelected(false);
			holder.btnMotionRec.setEnabled(false);
			holder.btnNotification.setSelected(false);
			holder.btnNotification.setEnabled(false);
			holder.btnGeofence.setSelected(false);
			holder.btnGeofence.setEnabled(false);
			
			

		} else {
				holder.btnConnection.setEnabled(true);
				// Normal controls appear only for an online camera whose setup step is complete;
				// on tablets the play icon also shows whether the stream is playing.
				if(camera.getIsOnline() == Camera.ONLINE && camera.getStep() == Camera.STEP_COMPLETED){
					if (AndroidUtils.isTablet(getContext())) {
						if (!camera.getIsPlaying())
							holder.btnVideoPlay.setImageDrawable(mContext.getResources()
							.getDrawable(R.drawable.custom_video));
						else
							holder.btnVideoPlay.setImageDrawable(mContext.getResources()
									.getDrawable(R.drawable.custom_video_running));

					} else
						holder.btnVideoPlay.setImageDrawable(mContext.getResources()
									.getDrawable(R.drawable.custom_video));

					if(!holder.btnConnection.isSelected()){
						holder.btnVideoPlay.setEnabled(false);
						holder.btnMotionRec.setEnabled(false);
						holder.btnNotification.setEnabled(false);
						holder.btnGeofence.setEnabled(false);
						
				
					}else{
							holder.btnVideoPlay.setEnabled(true);
							holder.btnGeofence.setEnabled(true);
							// Motion & Alarm Button stays disabled while Geo Location
							// tracking is enabled
							if (camera.isGeoLocation() != Camera.GEOLOCATION_ON)
								holder.btnMotionRec.setEnabled(true);
							if (holder.btnMotionRec.isSelected())
								holder.btnNotification.setEnabled(true);
					
					}
					
                    holder.buttonLayout.setVisibility(View.VISIBLE);
					holder.attentionMsgLayout.setVisibility(View.GONE);
					// Motion recording is disabled while geofencing is selected; later lines set
					// this button's enabled state again, and the last write wins.
					if(holder.btnGeofence.isSelected()){
						holder.btnMotionRec.setEnabled(false);
					}else{
						holder.btnMotionRec.setEnabled(true);
					}		
				}else{
					// An incomplete setup takes priority over the offline message; in either case
					// the play button is disabled and the button bar is replaced by the attention
					// layout.
					if (camera.getStep() != Camera.STEP_COMPLETED) {
						holder.btnVideoPlay.setImageDrawable(mContext
								.getResources().getDrawable(
										R.drawable.video_attention));
						holder.attentionMsgHeader.setText(mContext.getResources().getString(R.string.hm_msg_cam_setup_incomplete_header));
                		holder.attentionSummary.setText(mContext.getResources().getString(R.string.hm_msg_cam_setup_incomplete_summary));
				 	} else if (camera.getIsOnline() == Camera.OFFLINE) {
						holder.btnVideoPlay.setImageDrawable(mContext
								.getResources().getDrawable(
										R.drawable.video_attention));
						holder.attentionMsgHeader.setText(mContext.getResources().getString(R.string.hm_msg_video_attention_header));
                		holder.attentionSummary.setText(mContext.getResources().getString(R.string.hm_msg_video_attention_summary));
				 	}
					
                	holder.btnVideoPlay.setEnabled(false);                	
                	holder.buttonLayout.setVisibility(View.GONE);
                	holder.attentionMsgLayout.setVisibility(View.VISIBLE);
                	
                }	
			} 

		holder.btnVideoPlay.setTag(dHolder);
		holder.btnConnection.setTag(dHolder);
		holder.btnMotionRec.setTag(dHolder);
		holder.btnNotification.setTag(dHolder);
		holder.btnGeofence.setTag(dHolder);

		// Show Geo Location Button only for Smart Phones with OS version >=ICS
		if (AndroidUtils.isTablet(mContext) || AndroidUtils.getSdkVersion()<14)
			holder.btnGeofence.setVisibility(View.INVISIBLE);
		else
			holder.btnGeofence.setVisibility(View.VISIBLE);

		// The snapshot is cleared when absent so a recycled row does not keep the previous
		// camera's image.
		if (camera.getSnapshot() != null) {
			holder.snapshot.setImageBitmap(camera.getSnapshot());
		} else {
			holder.snapshot.setImageDrawable(null);
		}

		// Final enabled state for motion recording: privacy button selected and no server issue,
		// unless geolocation is on, which disables it below.
		holder.btnMotionRec.setEnabled(holder.btnConnection.isSelected() && camera.isServerIssue() != Camera.SERVER_ISSUE);

		// Disable Motion & Alarm Button if Geo Location tracking is enabled;
		// tablets also get the geo background
		if (camera.isGeoLocation() == Camera.GEOLOCATION_ON) {
			if (AndroidUtils.isTablet(mContext))
				holder.btnMotionRec.setBackgroundResource(R.drawable.btn_motion_rec_geo);
			holder.btnMotionRec.setEnabled(false);
		} else
			holder.btnMotionRec.setBackgroundResource(R.drawable.btn_motionalarm);

		return convertView;
	}

	/**
	 * Three outcomes. A fresh stream with a live stream URL and a snapshot opens the video at
	 * once. A stale stream with an incoming stream, or any camera without a snapshot, is polled by
	 * RetryStreamViewer. Otherwise a new URL is fetched. For example, stale, not incoming, with a
	 * snapshot, starts LiveStreamViewerTask.
	 */
	protected void PlayButtonClicked(View v) {
		final Camera camera = cameraList.getCameraByMac(((DataHolder) v
				.getTag()).mac);

		
		boolean IsStreamFresh = StreamFresherUtility.isStreamFresh(camera.getMac());
		Log.i("Connectivity", "CamListAdapter:PlayButtonClicked IsStreamFresh: " + Boolean.toString(IsStreamFresh));
		boolean IsStreamIncoming = StreamFresherUtility.isStreamIncoming(camera.getMac());
		Log.w("Connectivity", "CamListAdapter:PlayButtonClicked IsStreamIncoming: " + Boolean.toString(IsStreamIncoming));
		
		if ((!IsStreamFresh || camera.getLiveStream() == null || camera.getSnapshot() == null)) {
			if(IsStreamIncoming || camera.getSnapshot()==null){
				Log.i("Connectivity", "CamListAdapter:PlayButtonClicked - Running retry stream viewer");
				progress = ProgressHUD.show(mContext, null, true, true, null);
				new Thread(new RetryStreamViewer(((DataHolder) v
						.getTag()).mac)).start();
			}else{
				
				Log.i("Connectivity", "CamListAdapter:PlayButtonClicked - Starting new viewer task");
				// Any HUD left from an earlier attempt is dismissed before a new one is shown, so
				// only one is referenced.
				if(progress != null){
					progress.dismiss();
					progress = null;	
				}
				progress = ProgressHUD.show(mContext, null, true, true, null);
				new LiveStreamViewerTask().execute(camera);
			}
		} else {
			Log.i("Connectivity", "CamListAdapter:PlayButtonClicked - Running videeo fragment");
			runVideoFragment(camera);
		}


	}
	protected class LiveStreamViewerTask extends
			AsyncTask<Camera, Void, Integer> {
		/**
		 * Filled by the web service helper on the background thread and read in onPostExecute.
		 */
		LiveStreamURIBean bean = new LiveStreamURIBean();
		Camera	camera;
		android.app.AlertDialog streamNADialog = null;

		@Override
		protected void onPreExecute() {
			Log.w("ASyncTask","LiveStreamViewerTask: started");
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Camera... params) {
			Log.e("Connectivity", "Beginning LiveStreamViewer doInBackground");
			// The camera is captured here and used in onPostExecute to update the shared list and
			// launch the video.
			camera = params[0];
			int res = HMWebServiceHelper.getLiveStreamURL(camera.getMac(),
					mContext, bean);
			return res;
		}

		@Override
		protected void onPostExecute(Integer result) {
			Log.d("ASyncTask","LiveStreamViewerTask: ended");
			// The HUD is removed before any dialog or video activity appears.
			if (progress != null) {
				progress.hide();
				progress.dismiss();
				progress = null;
			}
			final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(mContext.getString(R.string.alert_heading));
			builder.setPositiveButton(
					mContext.getString(R.string.OK),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			
			int status = result;
			
			// A missing URI overrides whatever status the helper returned and forces the "not
			// available" message.
			if(bean.getLiveStreamURI() == null)
				status = HMWebServiceHelper._LIVE_STREAM_RETRIEVAL_FAILED;
			switch (status) {
			case HMWebServiceHelper._ERROR_NO_INTERNET:
				builder.setMessage(mContext.getString(R.string.error_internet_na));
				streamNADialog = builder.create();
				break;
			case HMWebServiceHelper._LIVE_STREAM_RETRIEVAL_FAILED:
				builder.setMessage(mContext.getString(R.string.error_live_stream_not_available));
				streamNADialog = builder.create();
				break;
			case HMWebServiceHelper._ERROR_SERVER_NON_RESPONSIVE:
				builder.setMessage(mContext.getString(R.string.error_server));
				streamNADialog = builder.create();
				break;		
			// On success both the HTTP and RTSP URIs are written into the camera held by
			// cameraList, looked up by mac, and the camera is marked fresh before the video
			// starts.
			case HMWebServiceHelper._LIVE_STREAM_RETRIEVAL_SUCCSEED:
				cameraList.getCameraByMac(camera.getMac()).setLiveStream(
						bean.getLiveStreamURI());
				cameraList.getCameraByMac(camera.getMac()).setRtspLiveStream(
						bean.getRtspLiveStreamURI());
				camera.setStreamIsFresh(true);
				runVideoFragment(camera);
				break;
			// Unknown statuses show no dialog and start no video.
			default:
				
			}
			if (streamNADialog != null) {
				streamNADialog.show();
			}
		}

	}
	/**
	 * Polls the camera's stream state for up to 75 tries, about 11 seconds at 150 ms each, waiting
	 * for a fresh stream that has a URL and a snapshot.
	 */
	protected class RetryStreamViewer implements Runnable {
		String mac;

		public RetryStreamViewer(String mac) {
			this.mac = mac;
		}

		final int MAX_RETRY_COUNT = 75;

		@Override
		public void run() {
			Log.w("ASyncTask","RetryStreamViewer: started");
			int count = 0;
			boolean freshStream = false;
			boolean snapshot_is_null = true;
			Camera camera  = cameraList.getCameraByMac(mac);

			while (count < MAX_RETRY_COUNT
					&& (!freshStream || snapshot_is_null)) {
				// The camera is looked up again on each pass so changes made to the list elsewhere
				// are seen.
				camera = cameraList.getCameraByMac(mac);
				try {
					Thread.sleep(150);
					freshStream = StreamFresherUtility.isStreamFresh(camera.getMac());
					// A stream counts as fresh only if it also has a live stream URL.
					freshStream &= camera.getLiveStream() != null;

					if (camera.getSnapshot() == null) {
						snapshot_is_null = true;
					} else {
						snapshot_is_null = false;
					}

					count++;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Freshness alone decides the outcome, so the video can open even if the snapshot is
			// still null after the last try; otherwise a URL fetch is started.
			if (freshStream) {

				if (progress != null) {
					progress.dismiss();
				}
				runVideoFragment(camera);
			} else {
					new LiveStreamViewerTask().execute(camera);				
			}
		}

	}

	/**
	 * The viewer is chosen by SDK level and model type. Below 11, the Vitamio VideoActivity gets
	 * the snapshot as JPEG bytes and is started for a result, which requires the context to be
	 * HMDashBoardPhone. From 11 the snapshot goes to a file, and the context must be an Activity.
	 */
	protected void runVideoFragment(Camera camera) {
		if (progress != null) {
			progress.dismiss();
		}
		Log.d("Connectivity", "CamListAdapter:runVideoFragment - Stream: " + camera.getLiveStream());
		
		if (Build.VERSION.SDK_INT < 11) {
			Intent startVideo = new Intent(mContext, VideoActivity.class);
			startVideo.putExtra(Intent.EXTRA_STREAM,
					Uri.parse(camera.getLiveStream()));

			startVideo.putExtra("isLive", true);
			startVideo.putExtra("extra_mac", camera.getMac());
			startVideo.putExtra("user", mUname);
			byte[] bitmapdata = createByteArraySnapshot(camera);
			startVideo.putExtra("snapshot", bitmapdata);
		
			((HMDashBoardPhone) mContext).startActivityForResult(startVideo, 1);
		} else {
			Intent videoViewer;
			
			if (Build.VERSION.SDK_INT < 17) {
			 videoViewer = new Intent(mContext, 
					StreamVideo.class);
			} else {
				// A null model type would throw here; "VGA" cameras use HMVideoActivity and all
				// others use HMVLCVideoActivity.
				if (camera.getModelType().equalsIgnoreCase("VGA")) {
					videoViewer = new Intent(mContext, 
							HMVideoActivity.class);
				} else {
				 videoViewer = new Intent(mContext, 
						HMVLCVideoActivity.class);
				}
			}
			videoViewer.putExtra("streamURLParam", camera.getLiveStream());
			videoViewer.putExtra("rtspStreamURLParam", camera.getRtspLiveStream());
			videoViewer.putExtra("isLive", true);
			videoViewer.putExtra("macAddrParam", camera.getMac());
			videoViewer.putExtra("uname", mUname);
			videoViewer.putExtra("modelType", camera.getModelType());
			videoViewer.putExtra("allowedVideoDuration", camera.getAllowedVideoDuration());
		
		
			
			saveBitmapToFile(camera);

			((Activity) mContext).startActivity(videoViewer);
		}
	}
	
	/**
	 * Writes the snapshot as files/<app_name>/snapshot.jpg at JPEG quality 100. The old file is
	 * deleted first, so a camera without a snapshot leaves no file.
	 */
	private void saveBitmapToFile(Camera camera) {
		
		String baseDirPath = mContext.getFilesDir().toString();
		
		File myDir = new File(baseDirPath,mContext.getString(R.string.app_name));
		// mkdirs also returns false when the directory already exists, so this log does not by
		// itself mean the write will fail.
		if(!myDir.mkdirs()){
			Log.d("saveBitmapToFile","Directory create failed.");
		}	
		File file = new File (baseDirPath+"/"+mContext.getString(R.string.app_name), "snapshot.jpg"); 
		if (file.exists ()) file.delete(); 
		
		file = new File (baseDirPath+"/"+mContext.getString(R.string.app_name), "snapshot.jpg"); 
		
		
		
	       try {
	    	   Bitmap bitmap = camera.getSnapshot();
       		   if(null != bitmap){ 
	    	       FileOutputStream out = new FileOutputStream(file);
	    	       bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
	    	       out.flush();
	    	       out.close();
       		   }
	       } catch (Exception e) {
	    	   e.printStackTrace();
	       }
	}

	/**
	 * Returns the snapshot as full-quality JPEG bytes, or null when the camera has none.
	 */
	protected byte[] createByteArraySnapshot(Camera camera) {
		Bitmap bitmap = camera.getSnapshot();
		if(null != bitmap){ 
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

			byte[] byteArray = stream.toByteArray();
			return byteArray;
		}else{
			return null;
		}
	}

	/**
	 * The selection before the toggle decides the new value: selected (privacy on) becomes
	 * PRIVACY_OFF, the button is deselected and the other controls are disabled. The model is
	 * updated and the task started before the UI changes.
	 */
	protected void ConnectionButtonClicked(View v) {
		final DataHolder dataHolder = (DataHolder) v.getTag();
		Camera camera  = cameraList.getCameraByMac(dataHolder.mac);
		camera.setPrivacy((v.isSelected()) ? Camera.PRIVACY_OFF : Camera.PRIVACY_ON);
		updatePrivacy(dataHolder);

		if (v.isSelected()) {
			v.setSelected(false);
			
			dataHolder.mHolder.btnVideoPlay.setEnabled(false);
			dataHolder.mHolder.btnMotionRec.setEnabled(false);
			dataHolder.mHolder.btnNotification.setEnabled(false);
			dataHolder.mHolder.btnGeofence.setEnabled(false);
		} else if (!v.isSelected()) {
			v.setSelected(true);
			 
			dataHolder.mHolder.btnVideoPlay.setEnabled(true);
			// Disable Motion & Alarm Button while Geo Location tracking is enabled
			if (camera.isGeoLocation() != Camera.GEOLOCATION_ON)
				dataHolder.mHolder.btnMotionRec.setEnabled(true);
			else
				dataHolder.mHolder.btnMotionRec.setEnabled(false);
			dataHolder.mHolder.btnGeofence.setEnabled(true);
			// Notifications become available again only if motion recording is already selected.
			if (dataHolder.mHolder.btnMotionRec.isSelected()) {
				dataHolder.mHolder.btnNotification.setEnabled(true);
			}

		}
	}

	/**
	 * Toggles recording using the same pattern; the notification button's enabled state follows
	 * the new recording state.
	 */
	protected void RecordingButtonClicked(View v) {
		final DataHolder dataHolder = (DataHolder) v.getTag();
		Camera camera  = cameraList.getCameraByMac(((DataHolder) v.getTag()).mac);
		camera.setRecording((v.isSelected()) ? Camera.RECORDING_OFF : Camera.RECORDING_ON);
		updateRecording(dataHolder);

		if (v.isSelected()) {
			v.setSelected(false);
			dataHolder.mHolder.btnNotification.setEnabled(false);
		} else if (!v.isSelected()) {
			v.setSelected(true);
			 
			dataHolder.mHolder.btnNotification.setEnabled(true);
		}

	}

	protected void NotificationButtonClicked(View v) {
		DataHolder dataHolder = (DataHolder) v.getTag();
		Camera camera  = cameraList.getCameraByMac(((DataHolder) v.getTag()).mac);
		camera.setEnableNotification((v.isSelected()) ? Camera.NOTIFICATION_OFF : Camera.NOTIFICATION_ON);
		updateNotification(dataHolder);

		if (v.isSelected()) {
			v.setSelected(false);
		} else if (!v.isSelected()) {
			v.setSelected(true);
		}
		// Stores the new selection under the key mac + "camera_notify".
		AppPreferences.initPreferences(mContext.getApplicationContext());
		AppPreferences.setPreference(
				camera.getMac()	+ "camera_notify", v.isSelected());
	}
	
	/**
	 * The toggle happens only when recording or geofencing is on; any nonzero model value counts
	 * as on. Example: recording off, geofence on gives a deselected button, setGeoLocation(0), and
	 * the listener receives (1, false, camera). Recording and geofence both off gives 3 and no
	 * toggle.
	 */
	protected void geofenceButtonClick(View v){
		final DataHolder dataHolder = (DataHolder) v.getTag();
		Camera camera  = cameraList.getCameraByMac(((DataHolder) v.getTag()).mac);
		boolean isPlusAcc = true;
		boolean isRecording = camera.getRecording()==0?false:true;
		boolean isGeofenceOn = camera.isGeoLocation()==0?false:true;
		int ret_value = 0;
		/*
		 * ret_value - 0 : Invalid Condition
		 * ret_value - 1 : Valid Condition
		 * ret_value - 2 : Free Version
 		* ret_value - 3 : No Recording
		 */
		if(isPlusAcc && (isRecording || isGeofenceOn)){
			if (v.isSelected()) {
				v.setSelected(false);
			} else if (!v.isSelected()) {
				v.setSelected(true);
			}
			camera.setGeoLocation((v.isSelected())?1:0);
			ret_value = 1;
		}else if(!isPlusAcc){
			ret_value = 2;
		}else if(!isRecording){
			ret_value = 3;
		} 
		
		if(mGeoLocationListener != null)
		   mGeoLocationListener.geoLocationClick(ret_value, v.isSelected(),camera);
		
		// Rows are refreshed only after a real toggle, so motion button states are recalculated in
		// getView.
		if(ret_value == 1)
		   this.notifyDataSetChanged();
		
	}
	/**
	 * Sets the geofence state from outside the row; an unknown mac is ignored and causes no
	 * refresh.
	 */
	public void setGeofence(String mac, int state){
		
		Camera camera  = cameraList.getCameraByMac(mac);
		if(null != camera ){
			camera.setGeoLocation(state);
			this.notifyDataSetChanged();
		}
		
		
	}

	@Override
	public void onClick(View v) {
		// Clicks from views with other ids are ignored.
		switch (v.getId()) {
		case R.id.li_livecam_video_play:
			PlayButtonClicked(v);
			break;
		case R.id.btn_connection:
			ConnectionButtonClicked(v);
			break;

		case R.id.btn_motion_recording:
			RecordingButtonClicked(v);
			break;

		case R.id.btn_notification:
			NotificationButtonClicked(v);
			break;
		case R.id.btn_geofence:
			geofenceButtonClick(v);
			break;

		default:
			break;
		}
	}

	/**
	 * Each update starts a new task keyed by setting name that blocks the UI while it runs and
	 * gets the shared cameraList.
	 */
	protected void updateNotification(DataHolder dHolder) {
		updaterTask = AbstractCamSettingsTask.createNewTask(dHolder, "notification", mUname, mContext, cameraList);
		updaterTask.blockUI(true);
		updaterTask.execute();
	}

	protected void updatePrivacy(DataHolder dHolder) {
		updaterTask = AbstractCamSettingsTask.createNewTask(dHolder, "privacy", mUname, mContext, cameraList);
		updaterTask.blockUI(true);
		updaterTask.execute();
	}

	protected void updateRecording(DataHolder dHolder) {
		updaterTask = AbstractCamSettingsTask.createNewTask(dHolder, "motion_rec", mUname, mContext, cameraList);
		updaterTask.blockUI(true);
		updaterTask.execute();
	}

}
