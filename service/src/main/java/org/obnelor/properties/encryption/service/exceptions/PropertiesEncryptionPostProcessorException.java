/*
 * Unchecked failure type built from either a message or a cause, extending the shared
 * properties-encryption exception base.
 */
package org.obnelor.properties.encryption.service.exceptions;

public class PropertiesEncryptionPostProcessorException extends PropertiesEncryptionException {

	public PropertiesEncryptionPostProcessorException(final String message) {
		super(message);
	}

	public PropertiesEncryptionPostProcessorException(final Throwable cause) {
		super(cause);
	}
}
