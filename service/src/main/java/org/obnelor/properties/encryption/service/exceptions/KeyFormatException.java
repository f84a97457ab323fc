/*
 * Unchecked failure in the properties-encryption exception family, optionally wrapping the
 * exception that caused it.
 */
package org.obnelor.properties.encryption.service.exceptions;

public class KeyFormatException extends PropertiesEncryptionException {

	public KeyFormatException(final Exception e) {
		super(e);
	}

	public KeyFormatException() {
		super();
	}
}
