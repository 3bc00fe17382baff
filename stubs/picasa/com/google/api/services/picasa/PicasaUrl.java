/*
 * Stand-in for the photo-album service's Java client (see PicasaClient): a URL of the service.
 */
package com.google.api.services.picasa;

import com.google.api.client.http.GenericUrl;

public class PicasaUrl extends GenericUrl {

	/**
	 * The service's root; the system property picasa.root points it elsewhere, such as at the
	 * stand-in server on this machine.
	 */
	public static final String ROOT_PROPERTY = "picasa.root";
	private static final String ROOT_DEFAULT = "https://picasaweb.google.com/data/";

	public PicasaUrl(String encodedUrl) {
		super(encodedUrl);
	}

	public static PicasaUrl relativeToRoot(String relativePath) {
		return new PicasaUrl(System.getProperty(ROOT_PROPERTY, ROOT_DEFAULT) + relativePath);
	}
}
