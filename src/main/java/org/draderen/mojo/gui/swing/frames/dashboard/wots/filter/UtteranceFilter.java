package org.draderen.mojo.gui.swing.frames.dashboard.wots.filter;

import org.draderen.mojo.api.wallet.WalletEntryModel;

/**
 * Filter of any other text: on top of the default rule, hides the entries whose id, name, tag,
 * address and status (upper-cased) all miss the text.
 */
public class UtteranceFilter extends DefaultFilter
{
	/**
	 * Must already be upper-cased, because only the entry fields are upper-cased before matching.
	 */
	private final String upperCasedText;
	
	public UtteranceFilter(String upperCasedText)
	{
		this.upperCasedText = upperCasedText;
	}
	
	@Override
	public boolean filter(WalletEntryModel walletEntry)
	{
		if(super.filter(walletEntry))
		{
			return true;
		}
		
		for(String s : new String[] {String.valueOf(walletEntry.getId()), walletEntry.getName(),
				walletEntry.getTagHex(), walletEntry.getAddressHex(), walletEntry.getStatus()})
		{
			// Null fields, such as a missing tag, are skipped. One matching field is enough to
			// show the entry.
			if(s != null && s.toUpperCase().contains(upperCasedText))
			{
				return false;
			}
		}
		return true;
	}
}
