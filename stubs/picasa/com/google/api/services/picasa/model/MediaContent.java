/*
 * Stand-in for the photo-album service's Java client (see PicasaClient): a photo's image.
 */
package com.google.api.services.picasa.model;

import com.google.api.client.util.Key;

public class MediaContent {

	@Key("@url")
	public String url;
}
