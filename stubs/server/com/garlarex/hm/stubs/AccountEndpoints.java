// Part of the vendor-server replacement (see VendorServer): login and password recovery.
package com.garlarex.hm.stubs;

public class AccountEndpoints {

	static void register(VendorServer vendor) {
		vendor.on("/mobileApp/login.php", request -> request.account == null
				? VendorServer.object("Status", 0)
				: VendorServer.object("Status", 1, "userId", request.account.fields.get("userId")));
		vendor.on("/mobileApp/forgotpassword.php", request -> {
			for (VendorServer.Account account : vendor.accounts.values())
				if (account.fields.get("email").equalsIgnoreCase(request.param("email")))
					return VendorServer.object("Status", 1);
			return VendorServer.object("Status", 2);
		});
	}
}
