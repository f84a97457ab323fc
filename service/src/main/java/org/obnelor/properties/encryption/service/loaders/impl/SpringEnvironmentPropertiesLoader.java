/*
 * Reads encryption settings from a Spring ConfigurableEnvironment under encrypt.* keys and fills
 * an EncryptionProperties together with its KeyStore and RsaProperties parts. The inherited
 * loadProperties calls the three hooks in order (general settings, key store, RSA), attaches the
 * two nested parts to the general object, and returns an empty Optional when the combined result
 * equals a default EncryptionProperties.
 */
package org.obnelor.properties.encryption.service.loaders.impl;

import org.obnelor.properties.encryption.service.constants.EncryptionConstants;
import org.obnelor.properties.encryption.service.loaders.AbstractEncryptionPropertiesLoader;
import org.obnelor.properties.encryption.service.properties.EncryptionProperties;
import org.obnelor.properties.encryption.service.utils.PropertiesEncryptionLoggerFactory;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.security.rsa.crypto.RsaAlgorithm;

/**
 * A {@link SpringEnvironmentPropertiesLoader} will load {@link EncryptionProperties} from {@link ConfigurableEnvironment}
 */
public class SpringEnvironmentPropertiesLoader extends AbstractEncryptionPropertiesLoader {

	private static final PropertiesEncryptionLoggerFactory.PropertiesEncryptionLogger log = PropertiesEncryptionLoggerFactory.getLogger();

	/**
	 * Source for every lookup; it is supplied at construction and queried again on each load.
	 */
	private final ConfigurableEnvironment environment;

	public SpringEnvironmentPropertiesLoader(final ConfigurableEnvironment environment) {
		this.environment = environment;
	}

	@Override
	public int priority() {
		return EncryptionConstants.SPRING_ENVIRONMENT_PROPERTY_LOADER_PRIORITY;
	}

	@Override
	protected EncryptionProperties loadEncryptionProperties() {
		EncryptionProperties encryptionProperties = new EncryptionProperties();
		// encrypt.disable is written even when the key is absent: Boolean.valueOf(null) gives
		// false, so a missing key, "false" and any text other than "true" in some letter case all
		// set disabled to false.
		encryptionProperties.setDisabled(Boolean.valueOf(environment.getProperty("encrypt.disable")));
		String key = environment.getProperty("encrypt.key");
		// The null checks on key, salt and fail-on-error keep the constructor's values when those
		// keys are absent.
		if (key != null) {
			encryptionProperties.setKey(key);
		}
		String salt = environment.getProperty("encrypt.salt");
		if (salt != null) {
			encryptionProperties.setSalt(salt);
		}
		String failOnError = environment.getProperty("encrypt.fail-on-error");
		if (failOnError != null) {
			// Boolean.valueOf is true only for "true" ignoring case, so for example "yes" or "1"
			// sets failOnError to false.
			encryptionProperties.setFailOnError(Boolean.valueOf(failOnError));
		}
		return encryptionProperties;
	}

	@Override
	protected EncryptionProperties.KeyStore loadKeyStoreProperties() {
		log.debug("Resolving {0}", EncryptionProperties.KeyStore.class.getSimpleName());
		EncryptionProperties.KeyStore keyStoreProperties = new EncryptionProperties.KeyStore();
		String keyStoreLocation = environment.getProperty("encrypt.key-store.location");
		if (keyStoreLocation != null) {
			keyStoreProperties.setLocation(keyStoreLocation);
		}
		// Password, alias and secret are copied with no null check, so an absent key sets that
		// field to null; only location keeps its initial value when its key is missing.
		keyStoreProperties.setPassword(environment.getProperty("encrypt.key-store.password"));
		keyStoreProperties.setAlias(environment.getProperty("encrypt.key-store.alias"));
		keyStoreProperties.setSecret(environment.getProperty("encrypt.key-store.secret"));
		return keyStoreProperties;
	}

	@Override
	protected EncryptionProperties.RsaProperties loadRsaProperties() {
		log.debug("Resolving {0}", EncryptionProperties.RsaProperties.class.getSimpleName());
		EncryptionProperties.RsaProperties rsaProperties = new EncryptionProperties.RsaProperties();
		String algorithm = environment.getProperty("encrypt.rsa.algorithm");
		if (algorithm != null) {
			// RsaAlgorithm.valueOf needs the exact enum constant name; any other text throws
			// IllegalArgumentException, which nothing in this load path catches.
			rsaProperties.setAlgorithm(RsaAlgorithm.valueOf(algorithm));
		}
		String strong = environment.getProperty("encrypt.rsa.strong");
		if (strong != null) {
			// As with fail-on-error, only "true" in any letter case gives true here.
			rsaProperties.setStrong(Boolean.valueOf(strong));
		}
		String salt = environment.getProperty("encrypt.rsa.salt");
		if (salt != null) {
			rsaProperties.setSalt(salt);
		}
		return rsaProperties;
	}
}
