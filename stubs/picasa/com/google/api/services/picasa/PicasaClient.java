/*
 * Stand-in for the photo-album service's Java client, which no registry serves: the calls the
 * app makes, written on google-http-client-xml's Atom parsing. PicasaUrl names the service root.
 */
package com.google.api.services.picasa;

import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.xml.XmlNamespaceDictionary;
import com.google.api.client.xml.XmlObjectParser;
import com.google.api.services.picasa.model.AlbumFeed;
import com.google.api.services.picasa.model.UserFeed;

import java.io.IOException;

public class PicasaClient {

	private static final XmlNamespaceDictionary DICTIONARY = new XmlNamespaceDictionary()
			.set("", "http://www.w3.org/2005/Atom")
			.set("media", "http://search.yahoo.com/mrss/");

	private final HttpRequestFactory requestFactory;
	private String applicationName = null;

	public PicasaClient(HttpRequestFactory requestFactory) {
		this.requestFactory = requestFactory;
	}

	// Sent as the user agent
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	// A user's albums
	public UserFeed executeGetUserFeed(PicasaUrl url) throws IOException {
		return execute(url, UserFeed.class);
	}

	// An album's photos
	public AlbumFeed executeGetAlbumFeed(PicasaUrl url) throws IOException {
		return execute(url, AlbumFeed.class);
	}

	private <T> T execute(PicasaUrl url, Class<T> feedClass) throws IOException {
		HttpRequest request = requestFactory.buildGetRequest(url);
		HttpHeaders headers = new HttpHeaders();
		headers.setUserAgent(applicationName);
		headers.set("GData-Version", "2");
		request.setHeaders(headers);
		request.setParser(new XmlObjectParser(DICTIONARY));
		return request.execute().parseAs(feedClass);
	}
}
