/*
 * Wraps a list of Archive entries, storing and returning the same list reference it was given.
 */
package com.garlarex.hm.utils.json;

import java.util.List;

public class ArchiveList {
	
	private List <Archive> archiveList;

	public List<Archive> getList() {
		return archiveList;
	}

	public void setList(List<Archive> list) {
		this.archiveList = list;
	}

	@Override
	public String toString() {
		return "ArchiveList [list=" + archiveList + "]";
	}
	
}
