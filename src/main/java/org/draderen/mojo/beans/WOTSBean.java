/*
 * Holds a WOTS address and its optional secret as hex strings, and converts them back to a WOTS
 * object. toWOTS decodes both strings and derives a tag from the address bytes with Tag.getTag. It
 * keeps that tag only when Tag.isValid accepts it, and otherwise passes null.
 */
package org.draderen.mojo.beans;

import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.wallet.WOTS;
import org.draderen.mojo.core.SecurityUtils;
import org.draderen.mojo.gui.swing.GUI;
import org.draderen.protocol.Tag;

public class WOTSBean {

	private final Integer id;
	private final String address;
	private final String secret;

	public WOTSBean(Integer id, WOTS wots) {
		this.id = id;
		this.address = Utils.bytesToHex(wots.getAddress());
		// A null secret stays null instead of being hex-encoded, and toWOTS handles it the same
		// way.
		this.secret = wots.getSecret() == null ? null : Utils.bytesToHex(wots.getSecret());
	}

	public WOTSBean(final Integer id, final String address, final String secret) {
		this.id = id;
		this.address = address;
		this.secret = secret;
	}

	public WOTS toWOTS() {
		final byte[] addr = Utils.hexToBytes(address);
		final byte[] tag = Tag.getTag(addr);
		final byte[] sec = secret == null ? null : Utils.hexToBytes(secret);
		return new WOTS(addr, Tag.isValid(tag) ? tag : null, sec);
	}

	public void clear() {
		try {
			SecurityUtils.clear(secret);
			SecurityUtils.clear(address);
		} catch (final Exception e) {
			GUI.getLogger().severe(Utils.formatException(e));
			e.printStackTrace();
		}
	}
}
