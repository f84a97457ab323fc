/*
 * Unchecked root exception that the key-format and post-processor failure types extend; it offers
 * no-argument, message and cause constructors.
 */
package org.obnelor.properties.encryption.service.exceptions;

/**
 * The base class for the functionality
 */
public class PropertiesEncryptionException extends RuntimeException {

	public PropertiesEncryptionException() {
		super();
	}

	public PropertiesEncryptionException(final String message) {
		super(message);
	}

	public PropertiesEncryptionException(final Throwable cause) {
		super(cause);
	}
}
