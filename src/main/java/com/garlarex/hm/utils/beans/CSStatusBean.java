package com.garlarex.hm.utils.beans;

public final class CSStatusBean {
	private int status = -1;

	public int getStatus() {
		return status;
	}

	@Override
	public String toString() {
		return "CSStatusBean [status=" + status + "]";
	}
}
