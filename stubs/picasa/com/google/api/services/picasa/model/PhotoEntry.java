/*
 * Stand-in for the photo-album service's Java client (see PicasaClient): a photo.
 */
package com.google.api.services.picasa.model;

import com.google.api.client.util.Key;

public class PhotoEntry {

	@Key
	public String title;

	@Key("media:group")
	public MediaGroup mediaGroup;
}
