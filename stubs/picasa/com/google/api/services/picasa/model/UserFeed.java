/*
 * Stand-in for the photo-album service's Java client (see PicasaClient): a user's feed, its entries the albums.
 */
package com.google.api.services.picasa.model;

import com.google.api.client.util.Key;

import java.util.List;

public class UserFeed {

	@Key("entry")
	public List<AlbumEntry> albums;
}
