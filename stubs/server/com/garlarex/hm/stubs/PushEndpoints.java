// Part of the vendor-server replacement (see VendorServer): a device's push (GCM) registration.
package com.garlarex.hm.stubs;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class PushEndpoints {

	/** Each account's registered push ids, with the device each came from; a reset makes new accounts, so the old state goes. */
	private static final Map<VendorServer.Account, Map<String, String>> registrations = Collections
			.synchronizedMap(new WeakHashMap<VendorServer.Account, Map<String, String>>());

	static void register(VendorServer vendor) {
		// action=register|unregister, regId, userId, deviceId: Status 1 done, 0 auth failed or another user's id, 2 no regId or not registered
		vendor.on("/mobileApp/registerPush.php", request -> {
			if (request.account == null || !request.account.fields.get("userId").equals(request.param("userId")))
				return VendorServer.object("Status", 0);
			String regId = request.param("regId");
			Map<String, String> ids = pushIds(request.account);
			if (regId == null || regId.isEmpty())
				return VendorServer.object("Status", 2);
			if ("unregister".equals(request.param("action")))
				return VendorServer.object("Status", ids.remove(regId) != null ? 1 : 2);
			ids.put(regId, String.valueOf(request.param("deviceId")));
			return VendorServer.object("Status", 1);
		});
	}

	/** The account's registered push ids and their devices. */
	public static Map<String, String> pushIds(VendorServer.Account account) {
		synchronized (registrations) {
			Map<String, String> ids = registrations.get(account);
			if (ids == null)
				registrations.put(account, ids = Collections.synchronizedMap(new LinkedHashMap<String, String>()));
			return ids;
		}
	}
}
