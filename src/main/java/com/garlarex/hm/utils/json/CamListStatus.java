package com.garlarex.hm.utils.json;

public class CamListStatus {

	private int Status = -1;

	public int getStatus() {
		return Status;
	}

	@Override
	public String toString() {
		return "CamListStatus [Status=" + Status + "]";
	}
}
