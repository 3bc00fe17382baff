/*
 * Stand-in for the photo-album service's Java client (see PicasaClient): an album.
 */
package com.google.api.services.picasa.model;

import com.google.api.client.util.Key;

import java.util.List;

public class AlbumEntry {

	public static final String FEED_REL = "http://schemas.google.com/g/2005#feed";

	@Key
	public String title;

	@Key("link")
	public List<Link> links;

	// The address of the album's feed of photos, null without one
	public String getFeedLink() {
		if (links != null) {
			for (Link link : links) {
				if (FEED_REL.equals(link.rel))
					return link.href;
			}
		}
		return null;
	}
}
