/*
 * Converts amounts between MCM (doubles or decimal strings) and satochis (BigIntegers, 10^9 per
 * MCM), and converts bytes to and from lowercase hex, with fit forcing a fixed byte length. It
 * also overwrites buffers, renders a throwable with its stack and cause chain, and builds
 * timestamped backup file names.
 */
package org.draderen.mojo.api;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Draderen utility methods.
 *
 */
public abstract class Utils
{

	private static final DateTimeFormatter FILENAME_DATETIME_FORMATTER = java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	
    /**
     * Always nine fraction digits, one per satochi place, so formatMCM(1.5) gives "1.500000000";
     * the separator follows the default locale and may be a comma.
     */
    private static final DecimalFormat MCM_FORMAT = new DecimalFormat("0.000000000");

	private static final char[] hexArray = "0123456789abcdef".toCharArray();
    
    /**
     * Scales the whole part in the string parser: "3" becomes 3000000000 satochis.
     */
    private static final BigInteger SATOCHIS_IN_MCM = BigInteger.valueOf(1000000000);
	
	public static String formatMCM(Double mcm) 
	{
		if (mcm == null) return null;
		return MCM_FORMAT.format(mcm);
	}
    
	public static String formatSatochis(BigInteger satochis)
	{
		if (satochis == null) return null;
        return satochis.toString(10);
    }    

	public static double parseSatochisToMCM(BigInteger satochis)
	{
		return satochis.doubleValue()/1000000000.0d;
    }
	
	public static BigInteger parseSatochis(String satochis)
	{
		if (satochis == null) return null;
		
		satochis = satochis.trim();

		// Only surrounding whitespace is removed; any other non-digit except a leading sign throws
		// NumberFormatException.
		return new BigInteger(satochis);
	}
	
	/**
	 * Scales the double's shortest decimal form, so 0.57 MCM gives 570000000 satochis, and truncates
	 * toward zero: 1.9999999999 MCM gives 1999999999 satochis.
	 */
	public static BigInteger parseMCMToSatochis(double mcm)
	{
		return BigDecimal.valueOf(mcm).movePointRight(9).toBigInteger();
	}
	
	public static double parseMCM(String mcm) 
	{
		// Round-trips through satochis, so digits past the ninth decimal are dropped:
		// "1.2345678919" yields 1.234567891.
		return parseSatochisToMCM(parseMCMToSatochis(mcm));
	}

    public static BigInteger parseMCMToSatochis(String mcm)
    {
        // Null or empty gives null; a comma counts as the decimal separator and a leading
        // separator gets a zero, so ",5" becomes "0.5".
        if (mcm == null || mcm.isEmpty()) return null;

        mcm = mcm.trim();
		mcm = mcm.replace(',','.');
        
        if (mcm.charAt(0) == '.') mcm = "0"+mcm;

        //make sure a valid double value
        Double.parseDouble(mcm);
        
        // point becomes the index of the first non-digit and zeros counts the zeros right after
        // it, because BigInteger drops those leading zeros from the fraction.
        int point = -1;
        int zeros = 0;
        for (int i =0; i < mcm.length(); i++)
        {
            if (point == -1 && !Character.isDigit(mcm.charAt(i)))
            {
                point = i;
	             i++;
	             for (; i < mcm.length() && mcm.charAt(i) == '0'; i++) zeros++;
            }
        }

        //handle whole
        BigInteger integer = point <=0 ? 
                new BigInteger(mcm).multiply(SATOCHIS_IN_MCM)
                :
                new BigInteger(mcm.substring(0, point)).multiply(SATOCHIS_IN_MCM)
        ;

        //handle decimal
        BigInteger decimal = point >= 0 && point < mcm.length() - 1 ?
                new BigInteger(mcm.substring(point+1))
                :
                BigInteger.ZERO
        ;

        // base becomes 10 to the number of fraction digits, one factor per digit of decimal plus
        // the leading zeros: for "0.0250", decimal is 250 and zeros is 1, so base is 10000 and the
        // fraction is 250 × 10^9 / 10000 = 25000000.
        BigInteger base = BigInteger.ONE;
        for (BigInteger baseDecimal = decimal;  baseDecimal.signum() > 0; baseDecimal = baseDecimal.divide(BigInteger.TEN))
        {
            base = base.multiply(BigInteger.TEN);
        }
        for (int i = 0; i < zeros; i++) base = base.multiply(BigInteger.TEN);

        decimal = decimal.multiply(SATOCHIS_IN_MCM);

        // Integer division truncates beyond nine places: "0.1234567899" gives 123456789.
        decimal = decimal.divide(base);
        
        return integer.add(decimal);
    }
    
    /**
     * Strips a 0x prefix in either case and left-pads an odd digit count with '0'. toByteArray may
     * add a sign byte or drop leading zero bytes, so fit restores half the digit count: "ff" gives
     * [0x00,0xff] trimmed to one byte, "0001" gives [0x01] padded to two.
     */
    public static byte[] hexToBytes(String hex) 
    {
      StringBuilder sb = new StringBuilder(hex);
      if (hex.toUpperCase(Locale.ENGLISH).startsWith("0X")) sb = sb.delete(0, 2);
      if (hex.length() % 2 != 0) sb.insert(0, '0');
      hex = sb.toString();
      return fit(new BigInteger(hex, 16).toByteArray(), hex.length() >> 1);
    }
    
    public static String bytesToHex(byte [] bytes)
    {
        return bytesToHex(bytes, 0, bytes.length);
    }

    public static String bytesToHex(byte [] bytes, int offset, int length)
    {
        char[] hexChars = new char[length << 1];
        for ( int j = 0; j < length; j++ ) {
            int v = bytes[ j + offset ] & 0xFF;
            hexChars[ j * 2 ] = hexArray[ v >>> 4 ];
            hexChars[ j * 2 + 1 ] = hexArray[ v & 0x0F ];
        }
        return new String( hexChars );
    }
    
   
    
    /**
     * Returns exactly length bytes: shorter input is right-aligned behind zero bytes; longer input
     * loses its leading bytes, which must all be zero or IllegalArgumentException is thrown.
     */
    public static byte[] fit(byte[] bytes, int length)
    {
        int diff = bytes.length-length;
        byte[] fit = new byte[length];

        if (diff > 0) {
            byte[] trim = new byte[diff];
            System.arraycopy(bytes, 0, trim, 0, diff);
            BigInteger bi = new BigInteger(trim);
            if (bi.compareTo(BigInteger.ZERO) != 0) throw new IllegalArgumentException("Bytes array truncated (buffer overflow)");
            System.arraycopy(bytes, diff, fit, 0, length);
        }
        else {
            System.arraycopy(bytes, 0, fit, -diff, bytes.length);
        }

        return fit;       
    }
    
    /**
     * Overwrites in place, '?' for chars and zero for bytes; null is ignored.
     */
    public static void clear(char[] chars)
    {
        if (chars == null) return;
        for (int i=0; i < chars.length; i++) chars[i] = '?';
    }
    
    public static void clear(byte[] bytes)
    {
        if (bytes == null) return;
        for (int i=0; i < bytes.length; i++) bytes[i] = 0;
    }
    
    public static void clear(String string)
    {
        if (string == null) return;
    }

	/**
	 * The cause chain is formatted recursively first, then appended after this throwable's
	 * toString and stack lines as "Caused by" text; null gives null.
	 */
	public static String formatException(Throwable t)
	{
		if (t == null) return null;
		Throwable cause = t.getCause();
		String msg = cause == null ? null : formatException(cause);

		return formatException(
			t.getClass(), 
			msg, 
			t.toString(), 
			t.getStackTrace()
		);
	}

	private static String formatException(
		Class<?> exceptionClass,
        String cause,
        String msg, 
        StackTraceElement[] exceptionStack)
	{
		StringBuilder builder = new StringBuilder();
		if (msg != null) builder.append(msg);
		if (exceptionStack != null) {
			builder.append(System.lineSeparator());
			for (int i=0; i < exceptionStack.length; i++)
			{
				String stackElement = exceptionStack[i].toString();
				builder.append(stackElement+System.lineSeparator());
			}
		}
		if (cause != null) {
			builder.append("Caused by " + cause);
		}

		return builder.toString();
	}

	public static Path backupFileName(Path filePath)
		throws InterruptedException
	{
		return filePath.toAbsolutePath().getParent().resolve(backupFileName(filePath.getFileName().toString()));
	}

	/**
	 * Inserts '-' and a second-resolution timestamp before the last extension: "wallet.json"
	 * becomes "wallet-<yyyyMMddHHmmss>.json". A name whose only dot is its first character stays
	 * whole; a trailing dot is dropped.
	 */
	public static String backupFileName(String fileName)
		throws InterruptedException
	{
		StringBuilder sb = new StringBuilder();

		int pos = fileName.lastIndexOf(".");
		if (pos > 0) {
			sb.append(fileName.substring(0, pos));
		}
		else {
			sb.append(fileName);
		}

		sb.append('-');

		// The two-second pause keeps successive calls on one thread from getting the same
		// timestamp.
		Thread.sleep(2000);

		sb.append(java.time.LocalDateTime.now().format(FILENAME_DATETIME_FORMATTER));
		
		if (pos > 0 && fileName.length() > pos + 1) {
			sb.append('.').append(fileName.substring(pos + 1));
		}

		return sb.toString();
	}
}
