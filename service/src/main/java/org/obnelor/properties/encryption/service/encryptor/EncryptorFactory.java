package org.obnelor.properties.encryption.service.encryptor;

import org.springframework.security.crypto.encrypt.Encryptors;
import org.springframework.security.crypto.encrypt.TextEncryptor;

/**
 * Builds the "standard" password-based text encryptor for a key, with the salt given here.
 */
public class EncryptorFactory {

    private final String salt;

    /**
     * @param salt a hex-encoded salt
     */
    public EncryptorFactory(String salt) {
        this.salt = salt;
    }

    /**
     * @param key the password the AES key is derived from
     * @return a hex-encoding encryptor for the key and this factory's salt
     */
    public TextEncryptor create(String key) {
        return Encryptors.text(key, salt);
    }
}
