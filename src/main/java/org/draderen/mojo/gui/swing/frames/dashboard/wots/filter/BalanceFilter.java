package org.draderen.mojo.gui.swing.frames.dashboard.wots.filter;

import java.math.BigInteger;

import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.gui.swing.GUI;

/**
 * Filter of a text such as "BALANCE >= 1.5": on top of the default rule, hides the entries whose
 * balance, as the dashboard shows it (tagged balances less the minimum balance outside advanced
 * mode), does not compare to the amount as asked. An unknown balance is hidden.
 */
public class BalanceFilter extends DefaultFilter
{
	private final int cmp;
	private final boolean orEqual;
	private final BigInteger amount;
	private final BigInteger minBalance;
	
	/**
	 * @param cmp 1 for greater, -1 for lower, 0 for equal
	 * @param orEqual True iff an equal balance passes too
	 * @param mcm The amount in MCM
	 */
	public BalanceFilter(int cmp, boolean orEqual, double mcm)
	{
		this.cmp = cmp;
		this.orEqual = orEqual;
		this.amount = Utils.parseMCMToSatochis(mcm);
		// Read once when the filter is built, so a later mode change takes effect only with a new
		// filter.
		this.minBalance = GUI.getSettings().isModeAdvanced() ? BigInteger.ZERO : GUI.getMojo().getWalletService().getMinBalance();
	}
	
	@Override
	public boolean filter(WalletEntryModel walletEntry)
	{
		if(super.filter(walletEntry))
		{
			return true;
		}
		
		BigInteger balance = walletEntry.getBalanceAmount();
		if(balance == null)
		{
			return true;
		}
		// Only tagged entries have the minimum taken off. With a minimum of 0.5, a tagged balance
		// of 5 MCM compares as 4.5.
		if(walletEntry.getTagHex() != null)
		{
			balance = balance.subtract(minBalance);
		}
		
		// signum turns compareTo into -1, 0 or 1 so it can be matched against cmp. With cmp 1 and
		// orEqual set, a balance equal to the amount also passes.
		int c = Integer.signum(balance.compareTo(amount));
		return !(c == cmp || (orEqual && c == 0));
	}
}
