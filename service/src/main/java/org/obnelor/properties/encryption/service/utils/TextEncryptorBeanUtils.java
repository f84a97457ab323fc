/*
 * Creates a TextEncryptor from the merged encryption settings, using the default loaders with or
 * without the given Spring environment. Both public entry points pass their loader list to one
 * private builder. The builder asks a PropertiesEncryptionServiceInitializer for the merged
 * settings and for an encryptor.
 */
package org.obnelor.properties.encryption.service.utils;

import java.text.MessageFormat;
import java.util.List;
import java.util.Optional;

import org.obnelor.properties.encryption.service.PropertiesEncryptionServiceInitializer;
import org.obnelor.properties.encryption.service.encryptor.NoOpTextEncryptor;
import org.obnelor.properties.encryption.service.exceptions.PropertiesEncryptionException;
import org.obnelor.properties.encryption.service.loaders.EncryptionPropertiesLoader;
import org.obnelor.properties.encryption.service.properties.EncryptionProperties;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.security.crypto.encrypt.TextEncryptor;

public class TextEncryptorBeanUtils {

    public static TextEncryptor textEncryptor(ConfigurableEnvironment environment) {
        return textEncryptor(PropertiesEncryptionUtils.getDefaultEncryptionPropertyLoaders(environment));
    }

    public static TextEncryptor textEncryptor() {
        return textEncryptor(PropertiesEncryptionUtils.getDefaultEncryptionPropertyLoaders());
    }

    private static TextEncryptor textEncryptor(List<EncryptionPropertiesLoader> encryptionPropertiesLoaders) {
        PropertiesEncryptionServiceInitializer initializer = new PropertiesEncryptionServiceInitializer(encryptionPropertiesLoaders);

        EncryptionProperties encryptionProperties = initializer.getEncryptionProperties();
        Optional<TextEncryptor> textEncryptorOptional = initializer.getTextEncryptor();

        // A missing encryptor is an error only when failOnError is set. Otherwise a
        // NoOpTextEncryptor takes its place, so callers get a non-null encryptor whenever no
        // exception is thrown.
        if (encryptionProperties.isFailOnError() && !textEncryptorOptional.isPresent()) {
            throw new PropertiesEncryptionException(MessageFormat.format("Cannot create {0}; Check properties encryption configuration in encrypt.*", TextEncryptor.class.getSimpleName()));
        }

        return textEncryptorOptional.orElse(new NoOpTextEncryptor());
    }
}
