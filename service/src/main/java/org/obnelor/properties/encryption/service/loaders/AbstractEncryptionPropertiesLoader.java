package org.obnelor.properties.encryption.service.loaders;

import java.util.Optional;

import org.obnelor.properties.encryption.service.properties.EncryptionProperties;
import org.obnelor.properties.encryption.service.utils.PropertiesEncryptionLoggerFactory;

/**
 * The AbstractEncryptionPropertiesLoader defines the basis for all implementors of {@link EncryptionPropertiesLoader}
 * All classes that extend from this abstract class should implement
 * the methods {@link #loadEncryptionProperties()}, {@link #loadKeyStoreProperties()} {@link #loadRsaProperties()} and
 * {@link EncryptionPropertiesLoader#priority()}.
 */
public abstract class AbstractEncryptionPropertiesLoader implements EncryptionPropertiesLoader {

	private PropertiesEncryptionLoggerFactory.PropertiesEncryptionLogger log = PropertiesEncryptionLoggerFactory.getLogger();

	/**
	 * Freshly constructed defaults. isNotDefault compares against this instance with equals.
	 */
	private static final EncryptionProperties DEFAULT_ENCRYPTION_PROPERTIES_INSTANCE = new EncryptionProperties();

	/**
	 * Provides the base implementation in order to build {@link EncryptionProperties}
	 */
	@Override
	public Optional<EncryptionProperties> loadProperties() {
		log.debug("Resolving {0} in {1}", EncryptionProperties.class.getSimpleName(), this.getClass().getSimpleName());
		// Order matters: the nested key-store and RSA parts replace whatever
		// loadEncryptionProperties set on them.
		EncryptionProperties encryptionProperties = loadEncryptionProperties();
		encryptionProperties.setKeyStore(loadKeyStoreProperties());
		encryptionProperties.setRsa(loadRsaProperties());
		// A result equal to the defaults counts as "nothing loaded". The caller gets an empty
		// Optional, not a default-valued one.
		if (isNotDefault(encryptionProperties)) {
			return Optional.of(encryptionProperties);
		}
		log.debug("Properties resolved by {0} are identical to default {1}", getClass().getSimpleName(),
				EncryptionProperties.class.getSimpleName());
		// return empty Optional which indicates no properties loaded.
		return Optional.empty();
	}

	@Override
	public abstract int priority();

	/**
	 * Load properties of {@link EncryptionProperties}
	 * 
	 * @return the instance of {@link EncryptionProperties} that will be loaded
	 */
	protected abstract EncryptionProperties loadEncryptionProperties();

	/**
	 * Load properties of {@link EncryptionProperties.KeyStore} nested in {@link EncryptionProperties}
	 * 
	 * @return the instance of {@link EncryptionProperties.KeyStore} that will be loaded
	 */
	protected abstract EncryptionProperties.KeyStore loadKeyStoreProperties();

	/**
	 * Load properties of {@link EncryptionProperties.RsaProperties} nested in {@link EncryptionProperties}
	 * 
	 * @return the instance of {@link EncryptionProperties.RsaProperties} that will be loaded
	 */
	protected abstract EncryptionProperties.RsaProperties loadRsaProperties();

	/**
	 * Test if a {@link EncryptionProperties} build by this instance is not equal with a
	 * default {@link EncryptionProperties}
	 * 
	 * @param encryptionProperties the built EncryptionProperties
	 * @return true if built {@link EncryptionProperties} is not equals
	 */
	protected boolean isNotDefault(final EncryptionProperties encryptionProperties) {
		// The argument must be non-null, since equals is called on it.
		return !encryptionProperties.equals(DEFAULT_ENCRYPTION_PROPERTIES_INSTANCE);
	}
}
