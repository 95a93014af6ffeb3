package de.evlator.landapotheke.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the JSON-Header.
 */
public final class Header {
	/** JSON object name which contains the header information of each response */
	private static final String JSON_PROP_HEADER = "header";

	/**
	 * -1 until parsed. The JSON must carry lastUpdate, or getLong throws JSONException.
	 */
	public long lastUpdate = -1;
	/** server which contains the images like http://images.example/ */
	public String imageServer;
	/** prefix of the entity image paths, always ending with '/' if not empty */
	public String imagePrefix;
	/** prefix of the article image paths, always ending with '/' if not empty */
	public String articleImagePrefix;

	/**
	 * Creates header by a JSON object.
	 * @param jsonObject JSON object in the format {"header":{"lastUpdate":1234567890,"imageServer":"http://10.9.8.7/","imagePrefix":"medium/1/1/","articleImagePrefix":"600/"}}
	 * @throws JSONException Invalid JSON string or required attribute not present
	 */
	public Header(JSONObject jsonObject) throws JSONException {
		final JSONObject json = jsonObject.getJSONObject(JSON_PROP_HEADER);

		this.lastUpdate = json.getLong("lastUpdate");
		// optString yields "" for missing keys, so the prefixes below are never null.
		this.imageServer = json.optString("imageServer");
		this.imagePrefix = json.optString("imagePrefix");
		this.articleImagePrefix = json.optString("articleImagePrefix");

		// Ensures a trailing slash, e.g. "600" becomes "600/", which storeImagePath relies on.
		if( !this.imagePrefix.isEmpty() && !this.imagePrefix.endsWith("/") ) {
			this.imagePrefix += '/';
		}

		if( !this.articleImagePrefix.isEmpty() && !this.articleImagePrefix.endsWith("/") ) {
			this.articleImagePrefix += '/';
		}
	}

	/**
	 * Returns whether this header is older than the given one.
	 * @param header To compare against.
	 * @return True if this has less its lastUpdated property than the given one.
	 */
	public boolean isOlder(Header header) {
		// Strict: equal timestamps count as not older, matching Entity.update.
		return this.lastUpdate < header.lastUpdate;
	}

}
