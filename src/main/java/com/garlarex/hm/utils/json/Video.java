package com.garlarex.hm.utils.json;

/**
 * Json Object to represent one archived video clip
 */
public class Video {

	private String id;
	private String archiveRandId;
	private String cameraname;
	private String createdDate;
	/** Clip length in seconds */
	private String length;
	private String thumbnail;
	private String cameraStream;
	private String videoPath;
	private String beenPlayed = "0";
	private String allowedVideoDuration = "7";
	private String isFavourite;
	/** "1" when the clip is saved (kept past the archive days) */
	private String permanent;
	private String isOnDemand;

	public String getId() {
		return id;
	}

	public String getArchiveRandId() {
		return archiveRandId;
	}

	public String getCameraname() {
		return cameraname;
	}

	public String getCreatedDate() {
		return createdDate;
	}

	public String getLength() {
		return length;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public String getCameraStream() {
		return cameraStream;
	}

	public String getVideoPath() {
		return videoPath;
	}

	public String getBeenPlayed() {
		return beenPlayed;
	}

	public void setBeenPlayed(String beenPlayed) {
		this.beenPlayed = beenPlayed;
	}

	public String getAllowedVideoDuration() {
		return allowedVideoDuration;
	}

	public String isFavourite() {
		return isFavourite;
	}

	public void setFavourite(String isFavourite) {
		this.isFavourite = isFavourite;
	}

	public String isClipSave() {
		return permanent;
	}

	public void setPermanent(String permanent) {
		this.permanent = permanent;
	}

	public String isOnDemand() {
		return isOnDemand;
	}

	public void copy(Video video) {
		archiveRandId = video.archiveRandId;
		cameraname = video.cameraname;
		createdDate = video.createdDate;
		length = video.length;
		thumbnail = video.thumbnail;
		cameraStream = video.cameraStream;
		videoPath = video.videoPath;
		beenPlayed = video.beenPlayed;
		allowedVideoDuration = video.allowedVideoDuration;
		isFavourite = video.isFavourite;
		permanent = video.permanent;
		isOnDemand = video.isOnDemand;
	}

	@Override
	public int hashCode() {
		return (id == null) ? 0 : id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Video other = (Video) obj;
		return (id == null) ? other.id == null : id.equals(other.id);
	}
}
