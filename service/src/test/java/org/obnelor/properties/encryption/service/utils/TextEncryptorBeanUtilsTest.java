/*
 * Checks that the encryptor bean helper takes its key and salt from the environment, by decrypting
 * its output with a password-based encryptor built from the same two values.
 */
package org.obnelor.properties.encryption.service.utils;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.security.crypto.encrypt.Encryptors;
import org.springframework.security.crypto.encrypt.TextEncryptor;

class TextEncryptorBeanUtilsTest {

    @Test
    void usesTheEnvironmentsKeyAndSalt() {
        TextEncryptor encryptor = TextEncryptorBeanUtils.textEncryptor(new MockEnvironment()
                .withProperty("encrypt.key", "bean-key")
                .withProperty("encrypt.salt", "0123abcd"));

        assertThat(Encryptors.text("bean-key", "0123abcd").decrypt(encryptor.encrypt("plain"))).isEqualTo("plain");
    }
}
