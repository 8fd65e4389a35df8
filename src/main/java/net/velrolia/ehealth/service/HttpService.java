/*
 * Sends one GET or one form POST with a newly built Apache HttpClient and returns the reply body
 * as an entity, which toString then reads as text. Each getEntity call makes its own client, so
 * nothing is shared between calls.
 */
package net.velrolia.ehealth.service;

import java.io.IOException;
import java.net.ProxySelector;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class HttpService {

	/** method 1: GET of url; 2: POST of params as a UTF-8 form */
	public static HttpEntity getEntity(String url, List<? extends NameValuePair> params, int method)
			throws ConnectTimeoutException, IOException {
		DefaultHttpClient client = new DefaultHttpClient();
		// Connecting gives up after 10 s with ConnectTimeoutException, and a read that waits more
		// than 20 s for data fails too.
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
		HttpConnectionParams.setSoTimeout(client.getParams(), 20000);
		// Routes each request through whatever proxy ProxySelector.getDefault() picks for its URL,
		// so the JVM's proxy settings apply.
		client.setRoutePlanner(new ProxySelectorRoutePlanner(
				client.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
		HttpUriRequest request;
		// Any method value other than 1 is sent as a POST.
		if (method == 1) {
			request = new HttpGet(url);
		} else {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			request = post;
		}
		// The status code is not checked, so the body of an error reply comes back like any other.
		return client.execute(request).getEntity();
	}

	/** decodes by the charset of the reply's Content-Type, UTF-8 when it names none */
	public static String toString(HttpEntity entity) throws IOException {
		return EntityUtils.toString(entity, "UTF-8");
	}
}
