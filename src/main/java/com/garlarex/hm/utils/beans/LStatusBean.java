/*
 * Holds a login status code, -1 until set, and a user id, null until set, with plain accessors and
 * a readable toString.
 */
package com.garlarex.hm.utils.beans;

public final class LStatusBean {
	private int Status = -1;
	
	private String userId = null; 
	
	public int getStatus() {
		return Status;
	}
	public void setStatus(int status) {
		Status = status;
	}
	public String getUserid() {
		return userId;
	}
	public void setUserid(String userid) {
		this.userId = userid;
	}
	@Override
	public String toString() {
		return "LStatusBean [status=" + Status + ", userid=" + userId + "]";
	}
	
	
}
