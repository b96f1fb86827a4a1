// Part of the vendor-server replacement (see VendorServer): the share service (http://203.0.113.10:8080/encoder/service/share
// in the app; the setting hm.share.url points the app here). It takes the XML request of key/value params, records them
// in the request's params, and posts the account's clip with the given token.
package com.garlarex.hm.stubs;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ShareEndpoints {

	static void register(VendorServer vendor) {
		vendor.on("/encoder/service/share", request -> {
			try {
				NodeList params = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new ByteArrayInputStream(request.body.getBytes(StandardCharsets.UTF_8))).getElementsByTagName("param");
				for (int i = 0; i < params.getLength(); i++) {
					Element param = (Element) params.item(i);
					request.params.put(param.getElementsByTagName("key").item(0).getTextContent(),
							URLDecoder.decode(param.getElementsByTagName("value").item(0).getTextContent(), "UTF-8"));
				}
			} catch (Exception e) {
				return "<response><status>UnknownError</status></response>";
			}
			for (VendorServer.Account account : vendor.accounts.values()) {
				Map<String, String> clip = account.fields.get("userId").equals(request.param("userId"))
						? account.clip(String.valueOf(request.param("videoId"))) : null;
				if (clip != null && clip.get("videoPath").equals(request.param("videoName"))
						&& "facebook".equals(request.param("serverType")) && request.param("token") != null && !request.param("token").isEmpty())
					return "<response><status>OK</status><postId>" + request.param("serverType") + "_" + clip.get("id") + "_"
							+ vendor.requests(request.path).size() + "</postId></response>";
			}
			return "<response><status>UnknownError</status></response>";
		});
	}
}
