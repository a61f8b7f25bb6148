package org.draderen.mojo.core;

/**
 * Raised when a transaction cannot be signed; the cause tells why.
 */
public class TransactionException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * With only a cause, the message becomes the cause's toString.
	 */
	public TransactionException(Exception cause) {
		super(cause);
	}
}
