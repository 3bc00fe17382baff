/*
 * Stand-in for the photo-album service's Java client (see PicasaClient): an entry's link.
 */
package com.google.api.services.picasa.model;

import com.google.api.client.util.Key;

public class Link {

	@Key("@rel")
	public String rel;

	@Key("@href")
	public String href;
}
