// Part of the vendor-server replacement (see VendorServer).
package com.garlarex.hm.stubs;

public class GeoEndpoints {

	static void register(VendorServer vendor) {
	}
}
