// Part of the vendor-server replacement (see VendorServer): the camera list, live view URLs, camera settings,
// authorised devices and the snapshots of monitor.snapcloud.example.
package com.garlarex.hm.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class CameraEndpoints {

	/** The authorised devices an account may have. */
	public static final int DEVICE_LIMIT = 10;
	private static final List<String> INTS = Arrays.asList("privacy", "recording", "enableNotification", "IsOnline",
			"step", "isGeoLocation", "allowedVideoDuration", "serverIssue");
	private static final List<String> SETTINGS = Arrays.asList("privacy", "recording", "enableNotification");

	static void register(VendorServer vendor) {
		vendor.on("/mobileApp/cameraList.php", request -> {
			VendorServer.Account account = request.account;
			if (account == null)
				return VendorServer.object("Status", 0);
			List<Object> cameras = new ArrayList<Object>();
			for (Map<String, String> camera : account.cameras)
				cameras.add(camera(account, camera));
			Map<String, Object> answer = VendorServer.object("Status", 1, "cameraList", cameras,
					"newDevice", device(account, request.param("deviceId")) == null ? 1 : 0,
					"authorisedDevicesCount", account.devices.size());
			if ("1".equals(account.fields.get("enableLoginNotifications")))
				answer.put("enableLoginNotifications", 1);
			return answer;
		});
		vendor.on("/mobileApp/getLiveview.php", request -> {
			Map<String, String> camera = request.account == null ? null : request.account.camera(request.param("mac"));
			if (camera == null || !"1".equals(camera.get("IsOnline")) || !"0".equals(camera.get("step"))
					|| !"0".equals(camera.get("privacy")))
				return VendorServer.object("Status", 0);
			String path = "monitor.camvendor.example/live/" + camera.get("mac");
			return VendorServer.object("Status", 1, "cameraStreamUrl", "https://" + path + "/stream.m3u8",
					"androidRtspStreamUrl", "rtsp://" + path);
		});
		vendor.on("/mobileApp/savecamsettings.php", request -> {
			Map<String, String> camera = request.account == null ? null : request.account.camera(request.param("mac"));
			if (camera == null || !camera.get("cameraid").equals(request.param("cid")))
				return VendorServer.object("status", 0);
			for (String setting : SETTINGS)
				if (request.param(setting) != null)
					camera.put(setting, request.param(setting));
			return VendorServer.object("status", 1);
		});
		vendor.on("/mobileApp/setAuthorisedDevice.php", request -> {
			VendorServer.Account account = request.account;
			String id = request.param("deviceId");
			if (account == null)
				return VendorServer.object("Status", 0);
			if ("addDevice".equals(request.param("action")) && device(account, id) == null) {
				if (account.devices.size() >= DEVICE_LIMIT)
					return VendorServer.object("Status", 0);
				Map<String, String> device = new LinkedHashMap<String, String>();
				for (String field : new String[] { "deviceId", "deviceType", "deviceLocation", "datetime" })
					device.put(field, String.valueOf(request.param(field)));
				account.devices.add(device);
			}
			return VendorServer.object("Status", 1);
		});
		vendor.on("/mobileApp/getImg.php", request -> {
			Map<String, String> camera = request.account == null ? null : request.account.camera(request.param("mac"));
			return camera == null ? "" : snapshot(camera.get("CameraName"));
		});
	}

	/** A camera as the list gives it: the stored fields, numbers as numbers. */
	private static Map<String, Object> camera(VendorServer.Account account, Map<String, String> stored) {
		Map<String, Object> camera = new LinkedHashMap<String, Object>();
		camera.put("allowedVideoDuration", Integer.valueOf(account.fields.get("allowedVideoDuration")));
		for (Map.Entry<String, String> field : stored.entrySet()) {
			String key = field.getKey();
			camera.put(key, INTS.contains(key) ? (Object) Integer.valueOf(field.getValue())
					: key.equals("latitude") || key.equals("longitude") ? (Object) Double.valueOf(field.getValue())
							: field.getValue());
		}
		return camera;
	}

	private static Map<String, String> device(VendorServer.Account account, String id) {
		for (Map<String, String> device : account.devices)
			if (device.get("deviceId").equals(id))
				return device;
		return null;
	}

	/** A PNG with the camera's name written on it. */
	private static byte[] snapshot(String name) throws java.io.IOException {
		System.setProperty("java.awt.headless", "true");
		BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x30, 0x40, 0x50));
		g.fillRect(0, 0, 320, 180);
		g.setColor(Color.WHITE);
		g.drawString(name, 20, 90);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
