/*
 * Builds EncryptionProperties from process environment variables whose names come from
 * EnvironmentVariables, read through System.getenv on every call. The inherited loadProperties
 * runs the three hooks in order and returns an empty Optional when the combined result equals a
 * default EncryptionProperties. Each field here, including disabled and the key-store password,
 * alias and secret, is set only when its variable exists, so absent variables leave the
 * constructor values in place.
 */
package org.obnelor.properties.encryption.service.loaders.impl;

import org.obnelor.properties.encryption.service.constants.EncryptionConstants;
import org.obnelor.properties.encryption.service.constants.EnvironmentVariables;
import org.obnelor.properties.encryption.service.loaders.AbstractEncryptionPropertiesLoader;
import org.obnelor.properties.encryption.service.properties.EncryptionProperties;
import org.obnelor.properties.encryption.service.utils.PropertiesEncryptionLoggerFactory;
import org.springframework.security.rsa.crypto.RsaAlgorithm;

public class SystemEnvironmentPropertiesLoader extends AbstractEncryptionPropertiesLoader {

	private static final PropertiesEncryptionLoggerFactory.PropertiesEncryptionLogger log = PropertiesEncryptionLoggerFactory.getLogger();
	
    @Override
    public int priority() {
        return EncryptionConstants.SYSTEM_ENVIRONMENT_PROPERTY_LOADER_PRIORITY;
    }

    @Override
    protected EncryptionProperties loadEncryptionProperties() {
        EncryptionProperties encryptionProperties = new EncryptionProperties();
        // disabled changes only when the variable is present; Boolean.valueOf then maps "TRUE" to
        // true but "1" or "yes" to false.
        String disabledVar = System.getenv(EnvironmentVariables.DISABLE_ENCRYPTION);
        if (disabledVar != null) {
            encryptionProperties.setDisabled(Boolean.valueOf(disabledVar));
        }
        String key = System.getenv(EnvironmentVariables.ENCRYPTION_KEY);
        if (key != null) {
            encryptionProperties.setKey(key);
        }
        String salt = System.getenv(EnvironmentVariables.ENCRYPTION_SALT);
        if (salt != null) {
            encryptionProperties.setSalt(salt);
        }
        // Same rule as disabled: an unset variable keeps the initial failOnError, and any text
        // other than "true" ignoring case gives false.
        String failOnError = System.getenv(EnvironmentVariables.ENCRYPTION_FAIL_ON_ERROR);
        if (failOnError != null) {
            encryptionProperties.setFailOnError(Boolean.valueOf(failOnError));
        }
        return encryptionProperties;
    }

    @Override
    protected EncryptionProperties.KeyStore loadKeyStoreProperties() {
        log.debug("Resolving {0}", EncryptionProperties.KeyStore.class.getSimpleName());
        EncryptionProperties.KeyStore keyStoreProperties = new EncryptionProperties.KeyStore();
        // Each key-store variable is checked separately, so setting only the password variable
        // leaves location, alias and secret at their initial values.
        String keyStoreLocation = System.getenv(EnvironmentVariables.KEYSTORE_LOCATION);
        if (keyStoreLocation != null) {
            keyStoreProperties.setLocation(keyStoreLocation);
        }
        String password = System.getenv(EnvironmentVariables.KEYSTORE_PASSWORD);
        if (password != null) {
            keyStoreProperties.setPassword(password);
        }
        String alias = System.getenv(EnvironmentVariables.KEYSTORE_ALIAS);
        if (alias != null) {
            keyStoreProperties.setAlias(alias);
        }
        String secret = System.getenv(EnvironmentVariables.KEYSTORE_SECRET);
        if (secret != null) {
            keyStoreProperties.setSecret(secret);
        }
        return keyStoreProperties;
    }

    @Override
    protected EncryptionProperties.RsaProperties loadRsaProperties() {
        log.debug("Resolving {0}", EncryptionProperties.RsaProperties.class.getSimpleName());
        EncryptionProperties.RsaProperties rsaProperties = new EncryptionProperties.RsaProperties();
        // RsaAlgorithm.valueOf matches the exact constant name, so a lowercase or misspelled value
        // throws IllegalArgumentException out of loadProperties.
        String algorithm = System.getenv(EnvironmentVariables.ENCRYPTION_RSA_ALGORITHM);
        if (algorithm != null) {
            rsaProperties.setAlgorithm(RsaAlgorithm.valueOf(algorithm));
        }
        String strong = System.getenv(EnvironmentVariables.ENCRYPTION_RSA_STRONG);
        // Only "true" in any letter case makes strong true; other text sets it to false.
        if (strong != null) {
            rsaProperties.setStrong(Boolean.valueOf(strong));
        }
        String salt = System.getenv(EnvironmentVariables.ENCRYPTION_RSA_SALT);
        if (salt != null) {
            rsaProperties.setSalt(salt);
        }
        return rsaProperties;
    }
}
