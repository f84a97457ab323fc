/*
 * Checks that encryption settings are read from environment variables, covering a top-level string
 * and flag, a nested keystore field, and an RSA enum.
 */
package org.obnelor.properties.encryption.service.loaders.impl;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.obnelor.properties.encryption.service.properties.EncryptionProperties;
import org.springframework.security.rsa.crypto.RsaAlgorithm;

/**
 * Runs in a surefire execution of its own, which alone sets the OL_* variables read here.
 */
class SystemEnvironmentPropertiesLoaderTest {

    @Test
    void readsTheEnvironmentVariables() {
        EncryptionProperties loaded = new SystemEnvironmentPropertiesLoader().loadProperties().get();

        assertThat(loaded.getKey()).isEqualTo("env-key");
        assertThat(loaded.isFailOnError()).isFalse();
        assertThat(loaded.getKeyStore().getAlias()).isEqualTo("env-alias");
        // No location variable is set, so the field keeps its null default.
        assertThat(loaded.getKeyStore().getLocation()).isNull();
        assertThat(loaded.getRsa().getAlgorithm()).isEqualTo(RsaAlgorithm.OAEP);
    }
}
