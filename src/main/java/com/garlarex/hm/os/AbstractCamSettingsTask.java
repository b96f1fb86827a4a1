package com.garlarex.hm.os;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.garlarex.hm.app.R;
import com.garlarex.hm.utils.AppPreferences;
import com.garlarex.hm.utils.HMWebServiceHelper;
import com.garlarex.hm.utils.json.Camera;
import com.garlarex.hm.utils.json.CameraList;
import com.garlarex.hm.widget.CamListAdapter;
import com.garlarex.hm.widget.ProgressHUD;

/**
 * Saves a camera setting the user has just toggled on the camera list. The
 * camera and its button already show the new value; when the server does not
 * save it, both go back to the old value and an alert shows.
 */
public abstract class AbstractCamSettingsTask extends
		AsyncTask<Void, Void, Integer> {

	protected CamListAdapter.DataHolder dHolder;
	protected CamListAdapter.HomeListItemHolder holder;
	protected Context mContext;
	protected CameraList cameraList;
	/** The value the user has just set. */
	protected int value;
	private ProgressHUD progress;

	/** The name of the setting on the server. */
	protected abstract String getSettingName();

	/** The camera's value of the setting. */
	protected abstract int getValue(Camera camera);

	/** Sets the value on the camera and shows it on its buttons. */
	protected abstract void setValue(Camera camera, int value);

	public static AbstractCamSettingsTask createNewTask(
			CamListAdapter.DataHolder dHolder, String type, String uname,
			Context context, CameraList cameraList) {
		AbstractCamSettingsTask task;
		if (type.equals("privacy")) {
			task = new AbstractCamSettingsTask() {
				protected String getSettingName() {
					return "privacy";
				}

				protected int getValue(Camera camera) {
					return camera.getPrivacy();
				}

				protected void setValue(Camera camera, int value) {
					camera.setPrivacy(value);
					boolean on = value == Camera.PRIVACY_ON;
					holder.btnConnection.setSelected(on);
					holder.btnVideoPlay.setEnabled(on);
					holder.btnMotionRec.setEnabled(on
							&& camera.isGeoLocation() != 1);
					holder.btnNotification.setEnabled(on
							&& holder.btnMotionRec.isSelected());
					holder.btnGeofence.setEnabled(on);
				}
			};
		} else if (type.equals("motion_rec")) {
			task = new AbstractCamSettingsTask() {
				protected String getSettingName() {
					return "recording";
				}

				protected int getValue(Camera camera) {
					return camera.getRecording();
				}

				protected void setValue(Camera camera, int value) {
					camera.setRecording(value);
					holder.btnMotionRec.setSelected(value == Camera.RECORDING_ON);
					holder.btnNotification
							.setEnabled(value == Camera.RECORDING_ON);
				}
			};
		} else {
			task = new AbstractCamSettingsTask() {
				protected String getSettingName() {
					return "enableNotification";
				}

				protected int getValue(Camera camera) {
					return camera.getEnableNotification();
				}

				protected void setValue(Camera camera, int value) {
					camera.setEnableNotification(value);
					holder.btnNotification
							.setSelected(value == Camera.NOTIFICATION_ON);
					AppPreferences.setPreference(camera.getMac()
							+ "camera_notify", value == Camera.NOTIFICATION_ON);
				}
			};
		}
		task.dHolder = dHolder;
		task.holder = dHolder.mHolder;
		task.mContext = context;
		task.cameraList = cameraList;
		task.value = task.getValue(cameraList.getCameraByMac(dHolder.mac));
		return task;
	}

	/** Shows or hides a progress that keeps the user from the list meanwhile. */
	public void blockUI(boolean block) {
		if (block) {
			progress = ProgressHUD.show(mContext, null, true, false, null);
		} else if (progress != null) {
			progress.dismiss();
			progress = null;
		}
	}

	@Override
	protected Integer doInBackground(Void... params) {
		Camera camera = cameraList.getCameraByMac(dHolder.mac);
		return HMWebServiceHelper.saveCameraSetting(camera.getCameraid(),
				getSettingName(), String.valueOf(value),
				camera.getMac(), mContext);
	}

	@Override
	protected void onPostExecute(Integer result) {
		blockUI(false);
		if (result == HMWebServiceHelper._CAM_SETTINGS_SAVED
				|| result == HMWebServiceHelper._CAM_SETTINGS_SCHEDULE) {
			return;
		}
		Log.e("AbstractCamSettingsTask", getSettingName() + " not saved: "
				+ result);
		Camera camera = cameraList.getCameraByMac(dHolder.mac);
		if (camera != null) {
			setValue(camera, 1 - value);
		}
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.alert_heading)
				.setMessage(R.string.error_server)
				.setPositiveButton(R.string.OK, null).show();
	}
}
