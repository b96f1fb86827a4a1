// Part of the vendor-server replacement (see VendorServer): the video archive.
// A clip's day is "daysAgo" days before today; an account lists its last allowedVideoDuration days (more than 7 = Plus).
package com.garlarex.hm.stubs;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class ArchiveEndpoints {

	static final String MEDIA = "http://monitor.camvendor.example/archive/";
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);

	static void register(VendorServer vendor) {
		// the days with their counts, as a compact object of flat objects keyed by day, newest first
		vendor.on("/mobileApp/videoArchive.php", request -> {
			VendorServer.Account account = account(request);
			if (account == null)
				return status("0");
			Map<String, Object> days = new LinkedHashMap<String, Object>();
			for (int i = 0; i < Integer.parseInt(account.fields.get("allowedVideoDuration")); i++) {
				LocalDate day = LocalDate.now().minusDays(i);
				days.put(day.toString(), VendorServer.object("count", clips(account, day.toString()).size(),
						"day", day.format(DAY), "sday", day.toString()));
			}
			return days;
		});
		// a day's clips, a bare array
		vendor.on("/mobileApp/archiveList.php", request -> {
			VendorServer.Account account = account(request);
			if (account == null)
				return status("0");
			List<Object> videos = new ArrayList<Object>();
			for (Map<String, String> clip : clips(account, request.param("archiveDay"))) {
				Map<String, Object> video = new LinkedHashMap<String, Object>(clip);
				video.remove("daysAgo");
				String query = "?videoId=" + clip.get("id") + "&rand=" + clip.get("archiveRandId");
				video.put("thumbnail", MEDIA + "thumbnail.php" + query);
				video.put("cameraStream", MEDIA + "stream.php" + query);
				video.put("allowedVideoDuration", account.fields.get("allowedVideoDuration"));
				videos.add(video);
			}
			return videos;
		});
		vendor.on("/mobileApp/deleteVideo.php", request -> {
			Map<String, String> clip = clip(request);
			if (clip == null || !clip.get("archiveRandId").equals(request.param("archiveRandId")))
				return status("0");
			request.account.clips.remove(clip);
			return status("1");
		});
		vendor.on("/mobileApp/updateFavouriteClips.php", request -> update(request, "isFavourite", request.param("isFavourite")));
		// saving a clip is a Plus feature
		vendor.on("/mobileApp/updateClipSave.php", request -> request.account == null
				|| Integer.parseInt(request.account.fields.get("allowedVideoDuration")) <= 7
				? status("0") : update(request, "permanent", request.param("isClipSave")));
		vendor.on("/mobileApp/updateBeenPlayed.php", request -> update(request, "beenPlayed", "1"));
		// a tile of the clip's own colour as its thumbnail, and the clip's description as its stream
		vendor.on("/archive/thumbnail.php", request -> {
			Map<String, String> clip = media(vendor, request);
			if (clip == null)
				return "";
			BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 160; x++)
				for (int y = 0; y < 90; y++)
					image.setRGB(x, y, new Color(clip.get("id").hashCode()).getRGB());
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			return png.toByteArray();
		});
		vendor.on("/archive/stream.php", request -> {
			Map<String, String> clip = media(vendor, request);
			return clip == null ? "" : clip.get("videoPath") + " " + clip.get("cameraname") + " " + clip.get("length") + "s";
		});
	}

	/** The request's account when its userId is the account's own. */
	private static VendorServer.Account account(VendorServer.Request request) {
		return request.account != null && request.account.fields.get("userId").equals(request.param("userId"))
				? request.account : null;
	}

	/** The account's clips of the day (yyyy-MM-dd), the latest first. */
	static List<Map<String, String>> clips(VendorServer.Account account, String day) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> clip : account.clips)
			if (LocalDate.now().minusDays(Integer.parseInt(clip.get("daysAgo"))).toString().equals(day))
				found.add(clip);
		found.sort((a, b) -> b.get("createdDate").compareTo(a.get("createdDate")));
		return found;
	}

	private static Map<String, String> clip(VendorServer.Request request) {
		VendorServer.Account account = account(request);
		return account == null || request.param("videoId") == null ? null : account.clip(request.param("videoId"));
	}

	private static Object update(VendorServer.Request request, String field, String value) {
		Map<String, String> clip = clip(request);
		if (clip == null || !("0".equals(value) || "1".equals(value)))
			return status("0");
		clip.put(field, value);
		return status("1");
	}

	/** The clip a media URL names, by its id and random id. */
	private static Map<String, String> media(VendorServer vendor, VendorServer.Request request) {
		for (VendorServer.Account account : vendor.accounts.values())
			for (Map<String, String> clip : account.clips)
				if (clip.get("id").equals(request.param("videoId")) && clip.get("archiveRandId").equals(request.param("rand")))
					return clip;
		return null;
	}

	private static Object status(String status) {
		return VendorServer.object("status", status);
	}
}
