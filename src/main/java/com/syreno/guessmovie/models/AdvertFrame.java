/*
 * Holds one advertisement read from a JSON string, plus a locale that is passed in separately. The
 * constructor pulls each value by the key at a fixed index of advertKeys. The getters return the
 * stored strings as they are, except the image address, which is turned into a URL on each call.
 * Equality and hashing compare all six fields, so two frames built from the same JSON and the same
 * locale are equal.
 */
package com.syreno.guessmovie.models;

import com.syreno.guessmovie.utils.JsonUtils;
import com.syreno.guessmovie.utils.Utils;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

public class AdvertFrame implements Serializable{
	private static final long serialVersionUID = 2732073934361637922L;
	/**
	 * The constructor reads these keys by index, so the order matters: index 0 fills actionURL,
	 * index 1 fills actionTitle, and so on. Reordering the array would swap the values between
	 * fields.
	 */
	public static final String advertKeys[] = {"actionURL", "actionTitle", "imageURL", "counterURL", "tintColor"};
	
	
	String actionTitle = "";
	String actionURL = "";
	String imageURL = "";
	String counterURL = "";
	String tintColor = "";
	/**
	 * "ru" is only the field default. The constructor always overwrites it with adv_locale, even
	 * when adv_locale is null.
	 */
	String locale = "ru";
	
	
	public AdvertFrame(String js_string, String adv_locale) {
		actionURL = JsonUtils.getStringFromJson(js_string, advertKeys[0]);
		actionTitle = JsonUtils.getStringFromJson(js_string, advertKeys[1]);
		imageURL = JsonUtils.getStringFromJson(js_string, advertKeys[2]);
		counterURL = JsonUtils.getStringFromJson(js_string, advertKeys[3]);
		tintColor = JsonUtils.getStringFromJson(js_string, advertKeys[4]);
		locale = adv_locale;
	}
	public String getActionTitle() {
		return actionTitle;
	}
	public String getActionURL() {
		return actionURL;
	}
	/**
	 * Builds a new URL from imageURL after passing it through Utils.parseUrl. A
	 * MalformedURLException is swallowed and null is returned, so callers must check for null.
	 */
	public URL getImageURL() {
		URL url = null;
		try {
			url = new URL(Utils.parseUrl(imageURL));
		} catch (MalformedURLException e) {}
		return url;
	}
	public String getCounterURL() {
		return counterURL;
	}
	public String getTintColor() {
		return tintColor;
	}
	@Override
	public String toString() {
		return "AdvertFrame [actionTitle=" + actionTitle + ", actionURL="
				+ actionURL + ", imageURL=" + imageURL + ", counterURL="
				+ counterURL + ", tintColor=" + tintColor + ", locale="
				+ locale + "]";
	}
	public String getLocale() {
		return locale;
	}
	/**
	 * Uses the same six fields as equals, each checked for null, so frames that are equal always
	 * get equal hash codes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((actionTitle == null) ? 0 : actionTitle.hashCode());
		result = prime * result + ((actionURL == null) ? 0 : actionURL.hashCode());
		result = prime * result + ((counterURL == null) ? 0 : counterURL.hashCode());
		result = prime * result + ((imageURL == null) ? 0 : imageURL.hashCode());
		result = prime * result + ((locale == null) ? 0 : locale.hashCode());
		result = prime * result + ((tintColor == null) ? 0 : tintColor.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AdvertFrame other = (AdvertFrame) obj;
		if (actionTitle == null) {
			if (other.actionTitle != null)
				return false;
		} else if (!actionTitle.equals(other.actionTitle))
			return false;
		if (actionURL == null) {
			if (other.actionURL != null)
				return false;
		} else if (!actionURL.equals(other.actionURL))
			return false;
		if (counterURL == null) {
			if (other.counterURL != null)
				return false;
		} else if (!counterURL.equals(other.counterURL))
			return false;
		if (imageURL == null) {
			if (other.imageURL != null)
				return false;
		} else if (!imageURL.equals(other.imageURL))
			return false;
		if (locale == null) {
			if (other.locale != null)
				return false;
		} else if (!locale.equals(other.locale))
			return false;
		if (tintColor == null) {
			if (other.tintColor != null)
				return false;
		} else if (!tintColor.equals(other.tintColor))
			return false;
		return true;
	}
	
	
}
