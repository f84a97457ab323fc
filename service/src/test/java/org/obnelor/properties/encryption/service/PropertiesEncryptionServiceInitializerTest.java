/*
 * Checks which text encryptor the initializer picks from settings in a mock environment: a
 * password-based one for a key and salt, a no-op one when disabled, and an RSA one for a keystore.
 * It also checks that a keystore with a missing password or a wrong location makes initialization
 * throw. Each test builds the default loader list over its own environment.
 */
package org.obnelor.properties.encryption.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;
import org.obnelor.properties.encryption.service.encryptor.NoOpTextEncryptor;
import org.obnelor.properties.encryption.service.exceptions.PropertiesEncryptionPostProcessorException;
import org.obnelor.properties.encryption.service.utils.PropertiesEncryptionUtils;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.security.crypto.encrypt.Encryptors;
import org.springframework.security.crypto.encrypt.TextEncryptor;
import org.springframework.security.rsa.crypto.RsaSecretEncryptor;

class PropertiesEncryptionServiceInitializerTest {

    /**
     * Wraps the given environment in the default loaders, the same list the merge test uses, and
     * returns the encryptor the initializer settles on.
     */
    private static TextEncryptor encryptorFor(MockEnvironment environment) {
        return new PropertiesEncryptionServiceInitializer(
                PropertiesEncryptionUtils.getDefaultEncryptionPropertyLoaders(environment)).getTextEncryptor().get();
    }

    /**
     * Sets every keystore setting except the password, so callers can add the password or leave it
     * out.
     */
    private static MockEnvironment keyStoreEnvironment(String location) {
        return new MockEnvironment()
                .withProperty("encrypt.key-store.location", location)
                .withProperty("encrypt.key-store.alias", "test")
                .withProperty("encrypt.key-store.secret", "keypass");
    }

    @Test
    void keyAndSaltGiveThePasswordBasedEncryptor() {
        TextEncryptor encryptor = encryptorFor(new MockEnvironment()
                .withProperty("encrypt.key", "secret-key")
                .withProperty("encrypt.salt", "cafebabe"));

        // Decrypting with a separately built encryptor of the same key and salt shows the
        // initializer used exactly those two values.
        assertThat(Encryptors.text("secret-key", "cafebabe").decrypt(encryptor.encrypt("plain"))).isEqualTo("plain");
    }

    @Test
    void disabledGivesNoOpEncryptor() {
        assertThat(encryptorFor(new MockEnvironment().withProperty("encrypt.disable", "true")))
                .isInstanceOf(NoOpTextEncryptor.class);
    }

    @Test
    void keyStoreGivesRsaEncryptor() {
        TextEncryptor encryptor = encryptorFor(
                keyStoreEnvironment("classpath:test.jks").withProperty("encrypt.key-store.password", "storepass"));

        assertThat(encryptor).isInstanceOf(RsaSecretEncryptor.class);
        // A round trip through the RSA encryptor shows the key pair loaded from test.jks is
        // usable.
        assertThat(encryptor.decrypt(encryptor.encrypt("plain"))).isEqualTo("plain");
    }

    @Test
    void badKeyStoreSettingsStopInitialization() {
        // Without a password, the outer exception wraps another of the same type, and the
        // innermost message names the missing password.
        assertThatThrownBy(() -> encryptorFor(keyStoreEnvironment("classpath:test.jks")))
                .isInstanceOf(PropertiesEncryptionPostProcessorException.class)
                .hasCauseInstanceOf(PropertiesEncryptionPostProcessorException.class)
                .hasRootCauseMessage("Keystore found but no password in Environment");

        // A location that does not resolve fails with its own message on the outer exception
        // itself.
        assertThatThrownBy(() -> encryptorFor(keyStoreEnvironment("classpath:missing.jks")
                .withProperty("encrypt.key-store.password", "storepass")))
                .isInstanceOf(PropertiesEncryptionPostProcessorException.class)
                .hasMessage("Invalid keystore location");
    }
}
