package com.evmevia.openvpn.network;

import org.apache.http.NameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Form fields of a POST request, sent in the order they were added.
 */
public class HttpParams {
	private final List<NameValuePair> mParams = new ArrayList<NameValuePair>();

	public List<NameValuePair> getParams() {
		return mParams;
	}
}
