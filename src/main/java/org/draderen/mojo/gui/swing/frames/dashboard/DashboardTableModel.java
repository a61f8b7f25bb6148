/*
 * Defines what the dashboard table model must offer (entry lookup by model row and reload) along
 * with shared display constants and two static helpers. adjustStatus chooses the status text for
 * an entry and clears the pending flags kept by GUI once the entry shows they are finished.
 * getFilter turns the user's filter text into a Filter.
 */
package org.draderen.mojo.gui.swing.frames.dashboard;

import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.gui.swing.GUI;
import org.draderen.mojo.gui.swing.frames.dashboard.wots.filter.AllFilter;
import org.draderen.mojo.gui.swing.frames.dashboard.wots.filter.BalanceFilter;
import org.draderen.mojo.gui.swing.frames.dashboard.wots.filter.DefaultFilter;
import org.draderen.mojo.gui.swing.frames.dashboard.wots.filter.Filter;
import org.draderen.mojo.gui.swing.frames.dashboard.wots.filter.UtteranceFilter;

public interface DashboardTableModel
{
	String RANDOM_SECRET        = "R";
	String DETERMINISTIC_SECRET = "D";
	String NO_SECRET            = "-";
	
	String STATUS_ACTIVATION_PENDING  = "Activation pending";
	String STATUS_TRANSACTION_PENDING = "Transaction pending";
		
	WalletEntryModel getWalletEntry(int row);
	void reload();
	
	/**
	 * Activation pending takes precedence over transaction pending. Activation ends once the entry
	 * has a block number and is valid. A transaction ends once the balance is positive: with
	 * balance 0 the result is "Transaction pending", while with balance 5 the flag is removed and
	 * the given status is returned.
	 */
	public static String adjustStatus(WalletEntryModel walletEntry, String status, BigInteger balance)
	{
		if(GUI.isActivationPending(walletEntry))
		{
			if(walletEntry.getBlockNumber() != null && walletEntry.isValid())
			{
				GUI.removeActivationPending(walletEntry);
			}
			else
			{
				return STATUS_ACTIVATION_PENDING;
			}
		}
		else if(GUI.isTransactionPending(walletEntry))
		{
			if(balance != null && balance.signum() > 0)
			{
				GUI.removeTransactionPending(walletEntry);
			}
			else
			{
				return STATUS_TRANSACTION_PENDING;
			}
		}
		
		return status;
	}
	
	public static Filter getFilter(String filterText)
	{
		// Null or blank text gives the default filter, and "ALL" or "*" gives the all filter.
		if(filterText == null)
		{
			return new DefaultFilter();
		}
		
		// Normalises the text so the patterns only need single spaces and upper case, e.g. "
		// balance  >= 2 " becomes "BALANCE >= 2".
		filterText = filterText.trim().replaceAll("( )+", " ").toUpperCase();
		
		if(filterText.isEmpty())
		{
			return new DefaultFilter();
		}
		else if(filterText.equals("ALL") || filterText.equals("*"))
		{
			return new AllFilter();
		}
		else if(filterText.startsWith("BALANCE"))
		{
			try
			{
				final String NUMBER_PATERN = "\\d+(\\.\\d+)?";
				Pattern p;
			
				// The first argument passed is 1 for greater, -1 for less and 0 for equal; the
				// boolean is true when the operator includes "=".
				p = Pattern.compile("BALANCE( *)((>=)|(=>))( *)" + NUMBER_PATERN);
				if(p.matcher(filterText).matches())
				{
					// The BALANCE prefix has no digits, so the first number found is the
					// threshold, e.g. "BALANCE < 1.5" gives 1.5.
					Matcher m = Pattern.compile(NUMBER_PATERN).matcher(filterText);
					m.find();
					return new BalanceFilter(1, true, Double.parseDouble(m.group()));
				}
				
				p = Pattern.compile("BALANCE( *)>( *)" + NUMBER_PATERN);
				if(p.matcher(filterText).matches())
				{
					Matcher m = Pattern.compile(NUMBER_PATERN).matcher(filterText);
					m.find();
					return new BalanceFilter(1, false, Double.parseDouble(m.group()));
				}
				
				p = Pattern.compile("BALANCE( *)((<=)|(=<))( *)" + NUMBER_PATERN);
				if(p.matcher(filterText).matches())
				{
					Matcher m = Pattern.compile(NUMBER_PATERN).matcher(filterText);
					m.find();
					return new BalanceFilter(-1, true, Double.parseDouble(m.group()));
				}
				
				p = Pattern.compile("BALANCE( *)<( *)" + NUMBER_PATERN);
				if(p.matcher(filterText).matches())
				{
					Matcher m = Pattern.compile(NUMBER_PATERN).matcher(filterText);
					m.find();
					return new BalanceFilter(-1, false, Double.parseDouble(m.group()));
				}
				
				p = Pattern.compile("BALANCE( *)(=|==)( *)" + NUMBER_PATERN);
				if(p.matcher(filterText).matches())
				{
					Matcher m = Pattern.compile(NUMBER_PATERN).matcher(filterText);
					m.find();
					return new BalanceFilter(0, true, Double.parseDouble(m.group()));
				}
				
				// Jumps to the catch when no pattern matches, so text such as "BALANCE ABC"
				// becomes an utterance filter.
				throw new Exception();
			}
			catch(Exception e)
			{
				// fallback to utterance filter
			}
		}
		
		// Any other text, and any BALANCE text that fits no pattern, is passed on normalised.
		return new UtteranceFilter(filterText);
	}
}
