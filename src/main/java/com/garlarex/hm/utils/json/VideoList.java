package com.garlarex.hm.utils.json;

import java.util.List;

public class VideoList {

	private List<Video> video;

	public List<Video> getVideoList() {
		return video;
	}
}
