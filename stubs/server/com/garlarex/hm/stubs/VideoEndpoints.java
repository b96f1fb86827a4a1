// Part of the vendor-server replacement (see VendorServer).
// On-demand recording: a camera records on demand while its "onDemand" field is "1"; any device of the account can start it, and only one recording runs at a time.
// The cameras' live streams (the URLs of getLiveview.php on monitor.camvendor.example: RTSP on port 554, HLS on 443) accept connections.
package com.garlarex.hm.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;

public class VideoEndpoints {

	static final String ALREADY_STARTED = "OnDemandRecording already started";

	static void register(VendorServer vendor) throws IOException {
		for (int port : new int[] { 443, 554 })
			stream(new ServerSocket(port, 16, InetAddress.getByName("monitor.camvendor.example")));
		// action 1 starts the camera's on-demand recording, action 0 stops it
		vendor.on("/mobileApp/setOnDemandRecording.php", request -> {
			Map<String, String> camera = camera(request);
			if (camera == null)
				return refused(request);
			boolean recording = "1".equals(camera.get("onDemand"));
			if ("1".equals(request.param("action"))) {
				if (recording)
					return VendorServer.object("Status", "0", "description", ALREADY_STARTED);
				camera.put("onDemand", "1");
				return VendorServer.object("Status", "1", "description", "OnDemandRecording started");
			}
			if (!recording)
				return VendorServer.object("Status", "0", "description", "OnDemandRecording not started");
			camera.put("onDemand", "0");
			return VendorServer.object("Status", "1", "description", "OnDemandRecording stopped");
		});
		vendor.on("/mobileApp/getOnDemandRecordingStatus.php", request -> {
			Map<String, String> camera = camera(request);
			if (camera == null)
				return refused(request);
			return VendorServer.object("Status", "1", "description",
					"1".equals(camera.get("onDemand")) ? ALREADY_STARTED : "OnDemandRecording not started");
		});
	}

	/** Accepts the players' connections to the live streams; the player stand-ins only check that they connect. */
	private static void stream(ServerSocket server) {
		Thread thread = new Thread(() -> {
			while (true) {
				try {
					server.accept().close();
				} catch (IOException e) {
					return;
				}
			}
		}, "live-stream-" + server.getLocalPort());
		thread.setDaemon(true);
		thread.start();
	}

	/** The account's camera named by the request's mac, or null. */
	private static Map<String, String> camera(VendorServer.Request request) {
		String mac = request.param("mac");
		return request.account == null || mac == null ? null : request.account.camera(mac);
	}

	private static Object refused(VendorServer.Request request) {
		return VendorServer.object("Status", "0", "description",
				request.account == null ? "Authentication failed" : "Camera not found");
	}
}
