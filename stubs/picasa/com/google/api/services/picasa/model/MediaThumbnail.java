/*
 * Stand-in for the photo-album service's Java client (see PicasaClient): a thumbnail of a photo, its size in pixels.
 */
package com.google.api.services.picasa.model;

import com.google.api.client.util.Key;

public class MediaThumbnail {

	@Key("@url")
	public String url;

	@Key("@width")
	public String width;

	@Key("@height")
	public String height;
}
