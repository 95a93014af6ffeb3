package de.evlator.landapotheke.data;

import android.net.Uri;

/**
 * Wraps a constrainFilter URL parameter.
 */
public final class EntityFilter {
	/** fix typed query parameter of the URL */
	public final String urlParam;
	/** filter URL parameter value */
	public String value;
	
	/**
	 * Constructs a filter for a specific URL parameter and a specific value.
	 * @param urlParam fix typed query parameter of the URL
	 * @param value filter URL parameter value
	 */
	public EntityFilter( String urlParam, String value ) {
		this.urlParam = urlParam;
		this.value = value;
	}
	
	/**
	 * Returns the id filter depending on the id.
	 * @return the id filter.
	 */
	public static final EntityFilter createIdFilter(int id) {
		// Example: createIdFilter(42) yields "id=42" from getUrlParamString.
		return new EntityFilter("id", Integer.toString(id));
	}

	/**
	 * Returns proper Uri query parameter String.
	 * @return the proper Uri query parameter String.
	 */
	public String getUrlParamString() {
		// Joins key and value as they are. put() adds them through Uri.Builder, which encodes
		// them.
		return urlParam + "=" + value;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.urlParam == null) ? 0 : this.urlParam.hashCode());
		result = prime * result + ((this.value == null) ? 0 : this.value.hashCode());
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
		EntityFilter other = (EntityFilter) obj;
		if (this.urlParam == null) {
			if (other.urlParam != null)
				return false;
		} else if (!this.urlParam.equals(other.urlParam))
			return false;
		if (this.value == null) {
			if (other.value != null)
				return false;
		} else if (!this.value.equals(other.value))
			return false;
		return true;
	}

	/**
	 * Returns the same builder so calls can be chained.
	 */
	public Uri.Builder put( Uri.Builder builder ) {
		builder.appendQueryParameter(urlParam, value);
		return builder;
	}
}
