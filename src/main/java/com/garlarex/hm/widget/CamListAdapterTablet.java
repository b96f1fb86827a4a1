/*
 * Handles the tablet dashboard's camera rows: the privacy toggle and the play button, with
 * playback in the dashboard's VLC video fragment or, below API 14, in a Vitamio activity. The one
 * playing camera is tracked by the paired currentCam and currentHolder fields, which the click
 * handlers and the stop helpers set or clear. When a stream URL is not fresh, playing shows a
 * progress overlay and fetches the URL in the background. refreshLiveStreamURL fetches URLs for
 * every camera and writes them back onto the list.
 */
package com.garlarex.hm.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.garlarex.hm.app.HMDashBoardTablet;
import com.garlarex.hm.app.HMVLCStreamVideoFragmentTablet;
import com.garlarex.hm.app.R;
import com.garlarex.hm.app.fragment.HMDashBoard;
import com.garlarex.hm.utils.HMWebServiceHelper;
import com.garlarex.hm.utils.StreamFresherUtility;
import com.garlarex.hm.utils.beans.LiveStreamURIBean;
import com.garlarex.hm.utils.json.Camera;
import com.garlarex.hm.utils.json.CameraList;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.activity.VideoActivity;

import java.util.List;

@SuppressLint("ViewConstructor")
public class CamListAdapterTablet extends CamListAdapter{
	/**
	 * Assigned and cleared together everywhere in this class, so a non-null currentHolder implies
	 * a non-null currentCam.
	 */
	private DataHolder currentHolder = null;
	private Camera currentCam = null;

	public CamListAdapterTablet(Context context, int textViewResourceId, CameraList cameraList, String uname) {
		super(context, textViewResourceId, cameraList, uname, null);
	}

	/* We want to hide the geofence button in the dashboard for the tablet */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		ImageButton b = (ImageButton) v.findViewById(R.id.btn_geofence);
		b.setVisibility(View.GONE);
		return v;
	}

	/**
	 * A button that is selected at click time gives the camera PRIVACY_OFF and disables its
	 * controls; an unselected one gives PRIVACY_ON and re-enables them. The privacy value is set
	 * and sent through updatePrivacy before the button's own state flips.
	 */
	@Override
	protected void ConnectionButtonClicked(View v) {
		DataHolder holder = (DataHolder) v.getTag();
		Camera camera = cameraList.getCameraByMac(holder.mac);

		camera.setPrivacy((v.isSelected())? Camera.PRIVACY_OFF: Camera.PRIVACY_ON);
		updatePrivacy(holder);

		/* Camera is being switched off: disable its controls and stop its video */
		if(v.isSelected()) {
			v.setSelected(false);
			holder.mHolder.btnVideoPlay.setEnabled(false);
			holder.mHolder.btnMotionRec.setEnabled(false);
			holder.mHolder.btnNotification.setEnabled(false);
			holder.mHolder.btnGeofence.setEnabled(false);

			// This is a reference comparison, so the stream stops only if the MAC lookup returned
			// the same Camera object that PlayButtonClicked stored.
			if(currentCam == camera) {
				HMVLCStreamVideoFragmentTablet fragment = ((HMDashBoardTablet) mContext).getVLCVideoFragment();
				camera.setIsPlaying(false);
				fragment.stopVideo();
				removeStopButton();
			}

			/* Camera is being switched on: re-enable its controls */
		} else if(!v.isSelected()) {
			v.setSelected(true);

			holder.mHolder.btnVideoPlay.setEnabled(true);
			holder.mHolder.btnMotionRec.setEnabled(true);
			// Notification comes back only if motion recording is selected, and geofence only if
			// its own button is selected; otherwise they stay disabled.
			if(holder.mHolder.btnMotionRec.isSelected()) holder.mHolder.btnNotification.setEnabled(true);
			if(holder.mHolder.btnGeofence.isSelected()) holder.mHolder.btnGeofence.setEnabled(true);
		}
	}


	/**
	 * Clicking another camera stops whatever is playing and starts that camera; clicking the
	 * playing camera again stops it and clears the tracked pair.
	 */
	@Override
	protected void PlayButtonClicked(View v) {
		DataHolder holder = (DataHolder) v.getTag();
		Camera camera = cameraList.getCameraByMac(holder.mac);

		if(currentCam != camera) {
			if(currentHolder != null) {
				currentCam.setIsPlaying(false);
				currentHolder.mHolder.btnVideoPlay.setImageDrawable(mContext.getResources().getDrawable(R.drawable.custom_video));

				HMVLCStreamVideoFragmentTablet fragment = ((HMDashBoardTablet) mContext).getVLCVideoFragment();
				fragment.stopVideo();
			}

			currentHolder = holder;
			currentCam = camera;
			camera.setIsPlaying(true);

			holder.mHolder.btnVideoPlay.setImageDrawable(mContext.getResources().getDrawable(R.drawable.custom_video_running));
			// A fresh stream with a live URL and a snapshot plays at once; a fetch already in
			// progress or a missing snapshot goes to RetryStreamViewer on its own thread;
			// otherwise a new LiveStreamViewerTask fetches the URL. For example, a stale URL with
			// a snapshot and no fetch running takes the last path.
			boolean isStreamFresh = StreamFresherUtility.isStreamFresh(currentCam.getMac());
			Log.i("Connectivity", "CamListAdapter:PlayButtonClicked IsStreamFresh: " + Boolean.toString(isStreamFresh));
			Log.w("Connectivity", "CamListAdapter:PlayButtonClicked IsStreamIncoming: " + Boolean.toString(StreamFresherUtility.isStreamIncoming(camera.getMac())));
			/* If the stream is NOT incoming start the viewer */
			if(isStreamFresh && currentCam.getLiveStream() != null && camera.getSnapshot() != null) {
				Log.i("Connectivity", "CamListAdapter:PlayButtonClicked - Running videeo fragment");
				runVideoFragment(currentCam);
			} else if(StreamFresherUtility.isStreamIncoming(currentCam.getMac()) || camera.getSnapshot() == null) {
				Log.i("Connectivity", "CamListAdapter:PlayButtonClicked - Running retry stream viewer");
				// Kept in a field so a second click on the same camera can dismiss it before the
				// fetch ends.
				progress = ProgressHUD.show(mContext, null, true, true, null);
				(new Thread(new RetryStreamViewer(holder.mac))).start();
			} else {
				Log.i("Connectivity", "CamListAdapter:PlayButtonClicked - Starting new viewer task");
				progress = ProgressHUD.show(mContext, null, true, true, null);
				new LiveStreamViewerTask().execute(currentCam);
			}

		} else {
            if (progress != null) {
                progress.dismiss();
                progress = null;
            }
			currentHolder.mHolder.btnVideoPlay.setImageDrawable(mContext.getResources().getDrawable(R.drawable.custom_video));
			currentCam.setIsPlaying(false);

			HMVLCStreamVideoFragmentTablet fragment = ((HMDashBoardTablet) mContext).getVLCVideoFragment();
			fragment.stopVideo();

			currentCam = null;
			currentHolder = null;
		}
	}

	/**
	 * Clears the tracked stream without stopping the fragment, then asks the list to redraw its
	 * rows.
	 */
	public void closeCurrentHolderCam(){
		if (currentHolder != null) {
			currentCam.setIsPlaying(false);
			notifyDataSetChanged();
		}
		currentHolder = null;
		currentCam = null;
	}

	@Override
	protected void runVideoFragment(Camera c) {
		Log.d("Connectivity","stream: "+c.getLiveStream());
		// If LibsChecker rejects the Vitamio libraries, only a log line is written and nothing
		// plays; otherwise the result returns to the dashboard under REQUEST_VIDEO_PLAYER.
		if (Build.VERSION.SDK_INT < 14) {
			Log.e("Player", "less than honneycomb api use vitamio");
			if (!LibsChecker.checkVitamioLibs((HMDashBoard) mContext)) {
				Log.e("Player", "vitamio not support!");
			} else {
				Intent i = new Intent(mContext, VideoActivity.class);

				i.putExtra(Intent.EXTRA_STREAM, Uri.parse(c.getLiveStream()));
				i.putExtra("isLive", true);
				i.putExtra("extra_mac", c.getMac());
				i.putExtra("user", mUname);
				i.putExtra("snapshot", createByteArraySnapshot(c));

				((HMDashBoard) mContext).startActivityForResult(i, HMDashBoardTablet.REQUEST_VIDEO_PLAYER);
			}
		} else {
			Log.e("Player", "greater than honneycomb api use default");
			// Here the Intent only carries extras for beginVideo, and its keys differ from the
			// Vitamio path, so each player reads its own set.
			HMVLCStreamVideoFragmentTablet fragment = ((HMDashBoard) mContext).getVLCVideoFragment();

			/* Set the bundle so the video fragment can pick it up */
			Intent i = new Intent();
			i.putExtra("streamURLParam", c.getLiveStream());
			i.putExtra("rtspStreamURLParam", c.getRtspLiveStream());
			i.putExtra("isLive", true);
			i.putExtra("macAddrParam", c.getMac());
			i.putExtra("uname", mUname);
			i.putExtra("modelType", c.getModelType());
			i.putExtra("snapshot", createByteArraySnapshot(c));
			i.putExtra("allowedVideoDuration", c.getAllowedVideoDuration());

			fragment.beginVideo(i, this);
		}
	}

	/**
	 * Unlike closeCurrentHolderCam, it resets the icon directly and clears the list's
	 * current-playing marker; with nothing playing it only nulls the two fields.
	 */
	public void removeStopButton(){
		if (currentHolder!=null) {
			currentHolder.mHolder.btnVideoPlay.setImageDrawable(mContext.getResources().getDrawable(R.drawable.custom_video));
			currentCam.setIsPlaying(false);
			cameraList.clearCurrentPlaying();
		}
		currentHolder = null;
		currentCam = null;
	}

	/* Fetches fresh live stream URLs for every camera in the list */
	public void refreshLiveStreamURL(){
        List<Camera> cameraListArray = cameraList.getCameraList();
        for (int i = 0; i < cameraListArray.size(); i++) {
        	Camera camera = cameraListArray.get(i);
            new LiveViewStarterTask().execute(camera);
        }
	}

    /**
     * While it runs, the camera's stream-incoming flag is set, which PlayButtonClicked reads to
     * send a click to the retry viewer.
     */
    private class LiveViewStarterTask extends AsyncTask<Camera, Void, Integer> {
    	Camera c;
    	LiveStreamURIBean bean = new LiveStreamURIBean();

    	@Override
    	protected Integer doInBackground(Camera ... params) {
    		c = params[0];
    		int result = HMWebServiceHelper._LIVE_STREAM_RETRIEVAL_FAILED;
    		try {
                // If this lookup returns null, the next line throws, the catch reports failure,
                // and onPostExecute skips everything because c is null.
                c = cameraList.getCameraByMac(c.getMac());

    			StreamFresherUtility.setStreamIncoming(c.getMac(), true);
    			result = HMWebServiceHelper.getLiveStreamURL(params[0].getMac(), mContext, bean);
    		} catch(Exception e) {
    			// An exception after the flag is set still leaves c non-null, so onPostExecute
    			// clears the flag and nulls the URLs.
    			result = HMWebServiceHelper._LIVE_STREAM_RETRIEVAL_FAILED;
    		}

    		return result;
    	}


    	/*
    	 * Stores the fetched live stream URLs on the camera, or clears them if the fetch failed
    	 */
    	@Override
    	protected void onPostExecute(Integer res) {
    		if(c != null) {
                StreamFresherUtility.setStreamIncoming(c.getMac(), false);

				/* Stream has been fetched */
				if(res.intValue() == HMWebServiceHelper._LIVE_STREAM_RETRIEVAL_SUCCSEED) {
					if(cameraList.getCameraByMac(c.getMac()) != null) {
						cameraList.getCameraByMac(c.getMac()).setLiveStream(bean.getLiveStreamURI());
						cameraList.getCameraByMac(c.getMac()).setRtspLiveStream(bean.getRtspLiveStreamURI());
					}

					/* Stream couldn't be fetched currently. */
				} else {
					if(cameraList.getCameraByMac(c.getMac()) != null) {
						// With both URLs null, the next play click cannot take the direct-play
						// path, which needs a live stream.
						cameraList.getCameraByMac(c.getMac()).setLiveStream(null);
						cameraList.getCameraByMac(c.getMac()).setRtspLiveStream(null);
					}
				}
			}
    	}
    }


}
