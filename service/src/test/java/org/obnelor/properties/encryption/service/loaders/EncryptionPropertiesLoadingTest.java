/*
 * Tests the loader that reads encryption settings from a YAML file at a fixed path, and the merge
 * of all default loaders over a mock environment. Tests write the file only when they need it, and
 * it is deleted after each one, so no test sees a file left by another. The merge test shows which
 * loader wins a conflict and how fields one loader leaves unset are filled by another.
 */
package org.obnelor.properties.encryption.service.loaders;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.obnelor.properties.encryption.service.constants.EncryptionConstants;
import org.obnelor.properties.encryption.service.loaders.impl.UserEnvironmentPropertiesLoader;
import org.obnelor.properties.encryption.service.properties.EncryptionProperties;
import org.obnelor.properties.encryption.service.utils.PropertiesEncryptionUtils;
import org.springframework.mock.env.MockEnvironment;

/**
 * The user's YAML file and the merge of all loaders. Surefire points user.home into target/.
 */
class EncryptionPropertiesLoadingTest {

    @AfterEach
    void deleteUserFile() throws IOException {
        // deleteIfExists also lets tests that never wrote the file finish without error.
        Files.deleteIfExists(EncryptionConstants.ENCRYPTION_CONFIG_PATH);
    }

    private static void writeUserFile(String yaml) throws IOException {
        // The parent folder may not exist yet under the test home, so it is created first.
        Files.createDirectories(EncryptionConstants.ENCRYPTION_CONFIG_PATH.getParent());
        Files.write(EncryptionConstants.ENCRYPTION_CONFIG_PATH, yaml.getBytes());
    }

    @Test
    void userFileIsReadWithKebabCaseKeys() throws IOException {
        UserEnvironmentPropertiesLoader loader = new UserEnvironmentPropertiesLoader();
        // With no file present, the loader reports nothing.
        assertThat(loader.loadProperties()).isEmpty();

        writeUserFile("encrypt:\n  key: changeme\n  salt: deadbeef\n");
        // A file that only repeats the default key and salt also counts as nothing found.
        assertThat(loader.loadProperties()).isEmpty();

        // Kebab-case keys such as fail-on-error and key-store map onto the bean, an unknown key
        // does not stop loading, and fields left out keep their defaults, as the key shows.
        writeUserFile("encrypt:\n  fail-on-error: false\n  comment: unknown keys are skipped\n"
                + "  key-store:\n    location: classpath:test.jks\n");
        Optional<EncryptionProperties> loaded = loader.loadProperties();
        assertThat(loaded).isPresent();
        assertThat(loaded.get().isFailOnError()).isFalse();
        assertThat(loaded.get().getKeyStore().getLocation()).isEqualTo("classpath:test.jks");
        assertThat(loaded.get().getKey()).isEqualTo("changeme");
    }

    @Test
    void higherPriorityWinsAndUnsetValuesComeFromLowerLoaders() throws IOException {
        // The file sets key, salt, and keystore location and password; the environment sets a
        // different salt and an alias.
        writeUserFile("encrypt:\n  key: file-key\n  salt: 0123abcd\n"
                + "  key-store:\n    location: classpath:test.jks\n    password: storepass\n");
        MockEnvironment environment = new MockEnvironment()
                .withProperty("encrypt.salt", "cafebabe")
                .withProperty("encrypt.key-store.alias", "test");

        EncryptionProperties merged = PropertiesEncryptionUtils
                .loadProperties(PropertiesEncryptionUtils.getDefaultEncryptionPropertyLoaders(environment));

        // The environment's salt beats the file's, so the environment ranks higher; key, location
        // and password, unset there, come from the file, and the alias comes from the environment
        // alone.
        assertThat(merged.getSalt()).isEqualTo("cafebabe");
        assertThat(merged.getKey()).isEqualTo("file-key");
        assertThat(merged.getKeyStore().getLocation()).isEqualTo("classpath:test.jks");
        assertThat(merged.getKeyStore().getPassword()).isEqualTo("storepass");
        assertThat(merged.getKeyStore().getAlias()).isEqualTo("test");
    }
}
