/*
 * Holds the values of the response form as a mutable bean: the consumer URL and relay state to
 * post back, a subject name, key/value attribute rows, and two flag-and-text pairs that supply raw
 * XML or Base64 text in place of a built response. Its property names match the form fields the
 * tests post, such as attributes[0].key.
 */
package com.priritor.testidp;

import java.util.ArrayList;
import java.util.List;

public class ResponseData {

	/**
	 * One attribute row; both fields stay null until they are bound or set.
	 */
	public static class Pair {
		private String key;
		private String value;

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}

	private String consumerUrl;
	private String relayState;
	private String nameid;
	/**
	 * The constructor pre-fills this list, and setAttributes swaps in the caller's list, so after
	 * that call those rows are gone.
	 */
	private List<Pair> attributes = new ArrayList<Pair>();
	private boolean useXml;
	private String xml;
	private boolean useBase64;
	private String base64;

	// five empty rows for the form to fill
	public ResponseData() {
		for (int i = 0; i < 5; i++) {
			attributes.add(new Pair());
		}
	}

	public String getConsumerUrl() {
		return consumerUrl;
	}

	public void setConsumerUrl(String consumerUrl) {
		this.consumerUrl = consumerUrl;
	}

	public String getRelayState() {
		return relayState;
	}

	public void setRelayState(String relayState) {
		this.relayState = relayState;
	}

	public String getNameid() {
		return nameid;
	}

	public void setNameid(String nameid) {
		this.nameid = nameid;
	}

	public List<Pair> getAttributes() {
		return attributes;
	}

	public void setAttributes(List<Pair> attributes) {
		this.attributes = attributes;
	}

	public boolean isUseXml() {
		return useXml;
	}

	public void setUseXml(boolean useXml) {
		this.useXml = useXml;
	}

	public String getXml() {
		return xml;
	}

	public void setXml(String xml) {
		this.xml = xml;
	}

	public boolean isUseBase64() {
		return useBase64;
	}

	public void setUseBase64(boolean useBase64) {
		this.useBase64 = useBase64;
	}

	public String getBase64() {
		return base64;
	}

	public void setBase64(String base64) {
		this.base64 = base64;
	}
}
