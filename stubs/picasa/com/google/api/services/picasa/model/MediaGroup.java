/*
 * Stand-in for the photo-album service's Java client (see PicasaClient): a photo's media, the image and its thumbnails.
 */
package com.google.api.services.picasa.model;

import com.google.api.client.util.Key;

import java.util.List;

public class MediaGroup {

	@Key("media:content")
	public MediaContent content;

	@Key("media:thumbnail")
	public List<MediaThumbnail> thumbnails;
}
