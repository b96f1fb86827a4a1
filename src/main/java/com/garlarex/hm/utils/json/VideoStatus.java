package com.garlarex.hm.utils.json;

public class VideoStatus {

	private String status;

	public String getStatus() {
		return status;
	}
}
