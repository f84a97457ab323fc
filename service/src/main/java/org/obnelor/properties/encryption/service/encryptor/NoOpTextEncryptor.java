package org.obnelor.properties.encryption.service.encryptor;

import org.obnelor.properties.encryption.service.utils.PropertiesEncryptionLoggerFactory;
import org.obnelor.properties.encryption.service.utils.PropertiesEncryptionUtils;
import org.springframework.security.crypto.encrypt.TextEncryptor;

/**
 * A {@link NoOpTextEncryptor} do not encrypt or decrypt at all the value.
 * A {@link NoOpTextEncryptor} return always the value passed.
 */
public class NoOpTextEncryptor implements TextEncryptor {

	/**
	 * Only warns; the value is never changed in either direction.
	 */
	private PropertiesEncryptionLoggerFactory.PropertiesEncryptionLogger log = PropertiesEncryptionLoggerFactory.getLogger();

	@Override
	public String encrypt(String text) {
		return text;
	}

	@Override
	public String decrypt(String text) {
		// The warning fires only when the input looks encrypted. Plain values pass through
		// silently.
		if (PropertiesEncryptionUtils.isEncrypted(text)) {
			log.warn("You are using NoOpTextEncryptor. Decrypt operation simply return input value: {0}", text);
		}
		return text;
	}
}
