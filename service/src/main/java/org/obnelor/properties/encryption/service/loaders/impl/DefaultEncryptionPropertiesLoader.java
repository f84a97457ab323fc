/*
 * Supplies a fresh EncryptionProperties that reads nothing from any source, at the fixed priority
 * given by the default loader constant. It overrides loadProperties directly, so the base class's
 * comparison against a default instance never runs.
 */
package org.obnelor.properties.encryption.service.loaders.impl;

import java.util.Optional;

import org.obnelor.properties.encryption.service.constants.EncryptionConstants;
import org.obnelor.properties.encryption.service.exceptions.NotImplementedException;
import org.obnelor.properties.encryption.service.loaders.AbstractEncryptionPropertiesLoader;
import org.obnelor.properties.encryption.service.properties.EncryptionProperties;

/**
 * Loads a default {@link EncryptionProperties} instance.
 *
 */
public class DefaultEncryptionPropertiesLoader extends AbstractEncryptionPropertiesLoader {

	@Override
	public Optional<EncryptionProperties> loadProperties() {
		// Unlike the other loaders, the result is present even though it equals a default
		// instance, so this loader always contributes a value.
		return Optional.of(new EncryptionProperties());
	}

	@Override
	public int priority() {
		return EncryptionConstants.DEFAULT_ENCRYPTION_PROPERTY_LOADER_PRIORITY;
	}

	/**
	 * The three hooks are reached only through the base loadProperties, which this class replaces,
	 * so each one just throws NotImplementedException.
	 */
	@Override
	protected EncryptionProperties loadEncryptionProperties() {
		throw new NotImplementedException();
	}

	@Override
	protected EncryptionProperties.KeyStore loadKeyStoreProperties() {
		throw new NotImplementedException();
	}

	@Override
	protected EncryptionProperties.RsaProperties loadRsaProperties() {
		throw new NotImplementedException();
	}
}
