package org.obnelor.properties.encryption.service;

import org.obnelor.properties.encryption.service.encryptor.NoOpTextEncryptor;
import org.obnelor.properties.encryption.service.properties.EncryptionProperties;
import org.obnelor.properties.encryption.service.utils.PropertiesEncryptionUtils;
import org.springframework.security.crypto.encrypt.TextEncryptor;

/**
 * Holds the encryptor chosen at startup together with the settings it was built from.
 */
public class EncryptedPropertySourceResolver {
    private final TextEncryptor encryptor;
    private final EncryptionProperties encryptionProperties;

    public EncryptedPropertySourceResolver(TextEncryptor encryptor,
                                           EncryptionProperties encryptionProperties) {
        this.encryptor = encryptor;
        this.encryptionProperties = encryptionProperties;
    }

    /**
     * The value is unwrapped before decrypting, except for a NoOpTextEncryptor, which gets and so
     * returns it as written. Any exception thrown by the encryptor reaches the caller unchanged.
     */
    public String resolveValue(String value) {
        return encryptor.decrypt(encryptor instanceof NoOpTextEncryptor ? value : PropertiesEncryptionUtils.unwrapValue(value));
    }


    public TextEncryptor getEncryptor() {
        return encryptor;
    }

    public EncryptionProperties getEncryptionProperties() {
        return encryptionProperties;
    }
}
