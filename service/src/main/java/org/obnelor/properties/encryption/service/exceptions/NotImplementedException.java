package org.obnelor.properties.encryption.service.exceptions;

/**
 * {@link NotImplementedException} is thrown to indicate that a method or operation was not yet implemented.
 *
 */

public class NotImplementedException extends UnsupportedOperationException {

	/**
	 * This extends UnsupportedOperationException, not PropertiesEncryptionException, so catching
	 * that base type does not catch it.
	 */
	private static final String DEFAULT_MESSAGE = "Not implemented";

	public NotImplementedException() {
		super(DEFAULT_MESSAGE);
	}

	public NotImplementedException(final String message) {
		super(message);
	}
}
