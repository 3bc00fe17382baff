/*
 * Stand-in for the photo-album service's Java client (see PicasaClient): an album's feed, its entries the photos.
 */
package com.google.api.services.picasa.model;

import com.google.api.client.util.Key;

import java.util.List;

public class AlbumFeed {

	@Key("entry")
	public List<PhotoEntry> photos;
}
