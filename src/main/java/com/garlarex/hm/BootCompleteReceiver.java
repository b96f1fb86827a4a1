/*
 * On boot completion, registers the geofence messenger and reads every stored camera from the
 * geofence database. It then registers those cameras as geofences again with a fresh wrapper. If
 * the database holds no cameras, nothing is registered.
 */
package com.garlarex.hm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garlarex.hm.app.fragment.HMDashBoard;
import com.garlarex.hm.db.GeofenceDataSource;
import com.garlarex.hm.geofence.GeofenceWrapper;
import com.garlarex.hm.utils.json.Camera;

import java.util.ArrayList;

public class BootCompleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			Log.e("TAG", "android boot compeleted");
			HMDashBoard hmInstance = new HMDashBoard();
			hmInstance.GeofenceMessangerRegister(context.getApplicationContext());
			
			GeofenceDataSource dataSource = new GeofenceDataSource(
					context.getApplicationContext());
			// The data source must be opened before reading and is closed straight after, so only
			// the copied camera list is used afterwards.
			dataSource.open();

			ArrayList<Camera> cameras = dataSource.getAllCamera();
			dataSource.close();
			// re-register the stored geofences after a reboot
			if (cameras.size() > 0) {
				Log.e("TAG", "number of items in db : " + cameras.size() );
				GeofenceWrapper mGeofencing = new GeofenceWrapper(
				context.getApplicationContext());

				mGeofencing.OnCreateWrapper();
				mGeofencing.OnRegisterMultipleGeofence(cameras, 100);
				Log.e("TAG", "android boot complete added data back to google play services" );
			}
			
		}
	}
}
