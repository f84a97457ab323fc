/*
 * Builds the effective encryption settings by loading each loader's properties in ascending
 * priority() order and folding them together, so a loader with a higher priority value overrides
 * lower ones field by field. The merge operators mutate and return the higher-priority object,
 * filling in only fields that are null or still equal a fixed literal from the lower-priority one.
 * The class also creates the standard loader lists, tests and strips the cipher prefix on values,
 * and builds unmodifiable sets of validation results.
 */
package org.obnelor.properties.encryption.service.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BinaryOperator;

import org.obnelor.properties.encryption.service.PropertiesEncryptionServiceInitializer;
import org.obnelor.properties.encryption.service.constants.EncryptionConstants;
import org.obnelor.properties.encryption.service.loaders.EncryptionPropertiesLoader;
import org.obnelor.properties.encryption.service.loaders.impl.DefaultEncryptionPropertiesLoader;
import org.obnelor.properties.encryption.service.loaders.impl.SpringEnvironmentPropertiesLoader;
import org.obnelor.properties.encryption.service.loaders.impl.SystemEnvironmentPropertiesLoader;
import org.obnelor.properties.encryption.service.loaders.impl.UserEnvironmentPropertiesLoader;
import org.obnelor.properties.encryption.service.properties.EncryptionProperties;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.security.rsa.crypto.RsaAlgorithm;

public class PropertiesEncryptionUtils {

    /**
     * Returns the lower-priority RSA settings only when the higher-priority ones are null. When
     * both exist, the higher one keeps its values, except that an algorithm equal to
     * RsaAlgorithm.DEFAULT, or a salt equal to the literal below, takes the lower one's differing
     * value. If the lower one is null, the higher one is returned unchanged, even if it is null.
     */
    private static final BinaryOperator<EncryptionProperties.RsaProperties> RSA_PROPERTIES_MERGE_OPERATOR =
            (lowPriorityRsaProperty, highPriorityRsaProperty) -> {
                if (highPriorityRsaProperty == null && lowPriorityRsaProperty != null) {
                    return lowPriorityRsaProperty;
                }

                if (highPriorityRsaProperty != null && lowPriorityRsaProperty != null) {
                    if (RsaAlgorithm.DEFAULT.equals(highPriorityRsaProperty.getAlgorithm()) &&
                            !RsaAlgorithm.DEFAULT.equals(lowPriorityRsaProperty.getAlgorithm())) {
                        highPriorityRsaProperty.setAlgorithm(lowPriorityRsaProperty.getAlgorithm());
                    }
                    if ("deadbeef".equals(highPriorityRsaProperty.getSalt()) &&
                            !"deadbeef".equals(lowPriorityRsaProperty.getSalt())) {
                        highPriorityRsaProperty.setSalt(lowPriorityRsaProperty.getSalt());
                    }
                }
                return highPriorityRsaProperty;
            };

    /**
     * Uses the same null rule as the RSA operator. When both are present, each of location,
     * password, alias and secret that is null on the higher-priority key store is copied from the
     * lower one, so a non-null value is never overwritten.
     */
    private static final BinaryOperator<EncryptionProperties.KeyStore> KEYSTORE_PROPERTIES_MERGE_OPERATOR =
            (lowPriorityKeyStoreProperty, highPriorityKeyStoreProperty) -> {
                if (highPriorityKeyStoreProperty == null && lowPriorityKeyStoreProperty != null) {
                    return lowPriorityKeyStoreProperty;
                }

                if (highPriorityKeyStoreProperty != null && lowPriorityKeyStoreProperty != null) {
                    if (highPriorityKeyStoreProperty.getLocation() == null && lowPriorityKeyStoreProperty.getLocation() != null) {
                        highPriorityKeyStoreProperty.setLocation(lowPriorityKeyStoreProperty.getLocation());
                    }
                    if (highPriorityKeyStoreProperty.getPassword() == null && lowPriorityKeyStoreProperty.getPassword() != null) {
                        highPriorityKeyStoreProperty.setPassword(lowPriorityKeyStoreProperty.getPassword());
                    }
                    if (highPriorityKeyStoreProperty.getAlias() == null && lowPriorityKeyStoreProperty.getAlias() != null) {
                        highPriorityKeyStoreProperty.setAlias(lowPriorityKeyStoreProperty.getAlias());
                    }
                    if (highPriorityKeyStoreProperty.getSecret() == null && lowPriorityKeyStoreProperty.getSecret() != null) {
                        highPriorityKeyStoreProperty.setSecret(lowPriorityKeyStoreProperty.getSecret());
                    }

                }
                return highPriorityKeyStoreProperty;
            };

    private static final BinaryOperator<EncryptionProperties> ENCRYPTION_PROPERTIES_MERGE_OPERATOR =
            (lowPriorityProperties, highPriorityProperties) -> {
                // Settings that are already equal are returned as they are, with no field copying.
                if (highPriorityProperties.equals(lowPriorityProperties)) {
                    return highPriorityProperties;
                }

                // The key comes from the lower-priority object only when the higher one still
                // holds the literal below and the lower one does not. For example, a high key
                // equal to the literal and a low key "k1" gives "k1", while a high key "k2" stays
                // "k2". Salt follows the same rule.
                if ("changeme".equals(highPriorityProperties.getKey()) &&
                        !"changeme".equals(lowPriorityProperties.getKey())) {
                    highPriorityProperties.setKey(lowPriorityProperties.getKey());
                }

                if ("deadbeef".equals(highPriorityProperties.getSalt()) &&
                        !"deadbeef".equals(lowPriorityProperties.getSalt())) {
                    highPriorityProperties.setSalt(lowPriorityProperties.getSalt());
                }

                // Nested settings are merged by their own operators and set back, so a null nested
                // value on the higher object can be replaced by the lower object's.
                EncryptionProperties.RsaProperties mergedRsaProperties =
                        RSA_PROPERTIES_MERGE_OPERATOR.apply(lowPriorityProperties.getRsa(), highPriorityProperties.getRsa());
                EncryptionProperties.KeyStore mergedKeyStoreProperties =
                        KEYSTORE_PROPERTIES_MERGE_OPERATOR.apply(lowPriorityProperties.getKeyStore(), highPriorityProperties.getKeyStore());

                highPriorityProperties.setKeyStore(mergedKeyStoreProperties);
                highPriorityProperties.setRsa(mergedRsaProperties);
                return highPriorityProperties;
            };


    /**
     * Sorting ascending and reducing as (accumulated, next) makes each higher-priority result the
     * second argument. With priorities 1, 2 and 3 the result is merge(merge(p1, p2), p3), so
     * priority 3 wins. Empty Optionals are skipped. An empty list, or one where every result is
     * empty, gives a new EncryptionProperties.
     */
    public static EncryptionProperties loadProperties(List<EncryptionPropertiesLoader> propertiesLoaders) {

        return propertiesLoaders
                .stream()
                .sorted(Comparator.comparingInt(EncryptionPropertiesLoader::priority))
                .map(EncryptionPropertiesLoader::loadProperties)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .reduce(ENCRYPTION_PROPERTIES_MERGE_OPERATOR)
                .orElse(new EncryptionProperties());
    }

    /**
     * Duplicate values collapse into one entry, and the returned set throws
     * UnsupportedOperationException on any change.
     */
    public static Set<PropertiesEncryptionServiceInitializer.ValidationResult> unmodifiableHashSetOf(PropertiesEncryptionServiceInitializer.ValidationResult... values) {
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(values)));
    }

    /**
     * Default encrypt properties loaders:
     * <p>
     * {@link DefaultEncryptionPropertiesLoader} - Spring default properties
     * </p>
     * <p>
     * {@link UserEnvironmentPropertiesLoader} - System user provided
     * </p>
     * <p>
     * {@link SystemEnvironmentPropertiesLoader} - System environmental
     * </p>
     *
     * @return List of loaders
     */
    public static List<EncryptionPropertiesLoader> getDefaultEncryptionPropertyLoaders() {
        // List order does not set precedence, because loadProperties sorts by priority().
        // Arrays.asList gives a fixed-size list, so add or remove throws.
        return Arrays.asList(
                new DefaultEncryptionPropertiesLoader(),
                new UserEnvironmentPropertiesLoader(),
                new SystemEnvironmentPropertiesLoader()
        );
    }

    /**
     * Default encrypt properties loaders (augmented by properties from Spring Environment):
     * <p>
     * {@link DefaultEncryptionPropertiesLoader} - Spring default properties
     * </p>
     * <p>
     * {@link UserEnvironmentPropertiesLoader} - System user provided
     * </p>
     * <p>
     * {@link SystemEnvironmentPropertiesLoader} - System environmental
     * </p>
     * <p>
     * {@link SpringEnvironmentPropertiesLoader} - Loads properties from provided spring environment
     * </p>
     *
     * @return List of loaders
     */
    public static List<EncryptionPropertiesLoader> getDefaultEncryptionPropertyLoaders(ConfigurableEnvironment environment) {
        // The environment-backed loader's weight in the merge also comes only from its priority().
        return Arrays.asList(
                new DefaultEncryptionPropertiesLoader(),
                new UserEnvironmentPropertiesLoader(),
                new SystemEnvironmentPropertiesLoader(),
                new SpringEnvironmentPropertiesLoader(environment)
        );
    }

    /**
     * Unwrap value from {cipher} prefix
     * @param value to unwrap
     * @return unwrapped value
     */
    public static String unwrapValue(String value) {
        // Trims first, so surrounding whitespace is dropped, then removes as many leading
        // characters as the prefix has without checking them. Call isEncrypted first: null throws
        // NullPointerException, and a trimmed value shorter than the prefix throws
        // StringIndexOutOfBoundsException.
        return value
                .trim()
                .substring(EncryptionConstants.CIPHER_PREFIX.length());
    }


    /**
     * Checks if value contains {cipher} prefix
     * @param value to check
     * @return true if value is encrypted otherwise false
     */
    public static boolean isEncrypted(String value) {
        // Null counts as not encrypted, and whitespace before the prefix is ignored, matching the
        // trim in unwrapValue.
        return value != null && value.trim().startsWith(EncryptionConstants.CIPHER_PREFIX);
    }
}
