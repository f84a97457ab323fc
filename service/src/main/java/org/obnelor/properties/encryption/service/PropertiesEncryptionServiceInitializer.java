/*
 * Builds the resolver that decrypts property values at construction time, from the
 * EncryptionProperties that PropertiesEncryptionUtils.loadProperties produces from the given
 * loaders. When encryption is disabled, or Cipher caps AES keys below 256 bits, values pass
 * through a NoOpTextEncryptor. Otherwise two startup checks run, and any failure is thrown as a
 * PropertiesEncryptionPostProcessorException. After the checks pass, an RsaSecretEncryptor backed
 * by the configured keystore is used when that class can be loaded and a keystore location is set;
 * otherwise a password-based encryptor from EncryptorFactory is used. Callers read the result
 * through the Optional-returning getters.
 */
package org.obnelor.properties.encryption.service;

import static java.text.MessageFormat.format;
import static org.obnelor.properties.encryption.service.PropertiesEncryptionServiceInitializer.ValidationResult.KEYSTORE_FOUND_BUT_NO_PASSWORD_IN_ENVIRONMENT;
import static org.obnelor.properties.encryption.service.PropertiesEncryptionServiceInitializer.ValidationResult.TEXT_ENCRYPTOR_CLASS_NOT_FOUND;
import static org.obnelor.properties.encryption.service.PropertiesEncryptionServiceInitializer.ValidationResult.VALID;
import static org.obnelor.properties.encryption.service.utils.ClassLoaderUtils.classIsPresent;
import static org.obnelor.properties.encryption.service.utils.PropertiesEncryptionUtils.unmodifiableHashSetOf;
import static org.springframework.util.StringUtils.hasText;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.crypto.Cipher;

import org.obnelor.properties.encryption.service.encryptor.EncryptorFactory;
import org.obnelor.properties.encryption.service.encryptor.NoOpTextEncryptor;
import org.obnelor.properties.encryption.service.exceptions.PropertiesEncryptionPostProcessorException;
import org.obnelor.properties.encryption.service.loaders.EncryptionPropertiesLoader;
import org.obnelor.properties.encryption.service.properties.EncryptionProperties;
import org.obnelor.properties.encryption.service.utils.PropertiesEncryptionLoggerFactory;
import org.obnelor.properties.encryption.service.utils.PropertiesEncryptionLoggerFactory.PropertiesEncryptionLogger;
import org.obnelor.properties.encryption.service.utils.PropertiesEncryptionUtils;
import org.springframework.boot.SpringApplication;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.security.crypto.encrypt.TextEncryptor;
import org.springframework.security.rsa.crypto.KeyStoreKeyFactory;
import org.springframework.security.rsa.crypto.RsaSecretEncryptor;

public class PropertiesEncryptionServiceInitializer {
    /**
     * Static, so every instance writes to the same logger from PropertiesEncryptionLoggerFactory.
     */
    private static final PropertiesEncryptionLoggerFactory.PropertiesEncryptionLogger log = PropertiesEncryptionLoggerFactory.getLogger();
    private static final String TEXT_ENCRYPTOR_CLASS_NAME = "org.springframework.security.crypto.encrypt.TextEncryptor";
    private static final String RSA_SECRET_ENCRYPTOR_CLASS_NAME = "org.springframework.security.rsa.crypto.RsaSecretEncryptor";
    /**
     * These are the results that abort startup in initialize. VALID is not included, so any VALID
     * entry is filtered away and never counts as an error.
     */
    private static final Set<ValidationResult> VALIDATION_ERRORS = unmodifiableHashSetOf(
            TEXT_ENCRYPTOR_CLASS_NOT_FOUND,
            KEYSTORE_FOUND_BUT_NO_PASSWORD_IN_ENVIRONMENT);
    /**
     * Null when the list-only constructor is used. It is only passed to classIsPresent when
     * checking whether the encryptor classes can be loaded.
     */
    private final SpringApplication application;
    /**
     * Turns the configured keystore location string into a Resource; DefaultResourceLoader
     * understands classpath: prefixes and URLs.
     */
    private final ResourceLoader resourceLoader = new DefaultResourceLoader();
    private EncryptedPropertySourceResolver resolver;
    private EncryptionProperties encryptionProperties;

    /**
     * Loads the properties and builds the resolver immediately, so a failed validation or a
     * missing keystore throws from this constructor. The loaded properties must not be null,
     * because initialize calls isDisabled on them.
     */
    public PropertiesEncryptionServiceInitializer(List<EncryptionPropertiesLoader> propertyLoaders) {
        this.application = null;
        this.encryptionProperties = PropertiesEncryptionUtils.loadProperties(propertyLoaders);
        this.resolver = this.initialize(encryptionProperties);
    }

    /**
     * Same as the other constructor, but keeps the application for the class-presence checks in
     * runInitValidations and initializeResolver.
     */
    public PropertiesEncryptionServiceInitializer(SpringApplication application,
                                                  List<EncryptionPropertiesLoader> propertyLoaders) {
        this.application = application;
        this.encryptionProperties = PropertiesEncryptionUtils.loadProperties(propertyLoaders);
        this.resolver = this.initialize(encryptionProperties);

    }

    /**
     * The constructors set the resolver from initialize, which either returns a resolver or
     * throws, so this Optional wraps the resolver built at construction.
     */
    public Optional<EncryptedPropertySourceResolver> getResolver(){
        return Optional.ofNullable(resolver);
    }

    /**
     * Falls back to a fresh EncryptionProperties instead of returning null.
     */
    public EncryptionProperties getEncryptionProperties() {
        return encryptionProperties != null ? encryptionProperties : new EncryptionProperties();
    }

    /**
     * Empty when there is no resolver or the resolver holds a null encryptor. With encryption
     * disabled, this returns the NoOpTextEncryptor rather than an empty Optional.
     */
    public Optional<TextEncryptor> getTextEncryptor(){
        if(resolver == null){
            return Optional.empty();
        } else {
            TextEncryptor encryptor = resolver.getEncryptor();
            return encryptor != null ? Optional.of(encryptor) : Optional.empty();
        }
    }

    /**
     * Disablement and JCE strength are checked before any validation. When either applies, the
     * keystore password check is skipped and no validation error can be thrown.
     */
    private EncryptedPropertySourceResolver initialize(EncryptionProperties encryptionProperties) {
        if (encryptionProperties.isDisabled() || jceIsNotInstalled()) {
            return initializeResolverWithNoOpTextEncryptor(encryptionProperties);
        } else {
            List<ValidationResult> validationResults = runInitValidations(encryptionProperties).getValidationResults();
            // Collecting into a Set drops duplicate errors and the list's order, so the composed
            // message may list the errors in either order.
            Set<ValidationResult> validationErrors = validationResults.stream().filter(VALIDATION_ERRORS::contains).collect(Collectors.toSet());
            if (validationErrors.isEmpty()) {
                return initializeResolver(encryptionProperties);
            } else {
                // With one error, reduce returns that message unchanged. With two errors A and B,
                // it yields "\nError Message: A\nError Message: B".
                String composedErrorMessage = validationErrors.stream()
                        .map(ValidationResult::getValidationErrorMessage)
                        .reduce((messageA, messageB) -> "\nError Message: " + messageA + "\nError Message: " + messageB)
                        .orElse("PropertiesEncryptionService failed to startup. Did you forget to provide encryption key?");
                // The composed message travels in an inner exception, which is passed as the cause
                // of the exception that is thrown.
                PropertiesEncryptionPostProcessorException cause = new PropertiesEncryptionPostProcessorException(composedErrorMessage);
                throw new PropertiesEncryptionPostProcessorException(cause);
            }
        }
    }

    /**
     * True when Cipher caps AES keys below 256 bits or when AES is unavailable. In either case
     * initialize falls back to NoOpTextEncryptor.
     */
    private boolean jceIsNotInstalled()  {
        try {
            return Cipher.getMaxAllowedKeyLength("AES") < 256;
        } catch (NoSuchAlgorithmException e) {
            log.debug(e.getMessage());
            return  true;
        }
    }

    /**
     * RSA is chosen only when RsaSecretEncryptor can be loaded via the application. Even then, a
     * missing keystore location leads to the default encryptor.
     */
    private EncryptedPropertySourceResolver initializeResolver(EncryptionProperties encryptionProperties) {
        if (classIsPresent(application, RSA_SECRET_ENCRYPTOR_CLASS_NAME)) {
            return initializeResolverWithRsaTextEncryptor(encryptionProperties);
        } else {
            return initializeResolverWithDefaultTextEncryptor(encryptionProperties);
        }
    }

    private EncryptedPropertySourceResolver initializeResolverWithRsaTextEncryptor(EncryptionProperties encryptionProperties) {
        EncryptionProperties.KeyStore keyStore = encryptionProperties.getKeyStore();
        EncryptionProperties.RsaProperties rsaProperties = encryptionProperties.getRsa();
        // A null RSA section is replaced by a fresh RsaProperties, so the algorithm, salt and
        // strength come from that object.
        rsaProperties = rsaProperties != null ? rsaProperties : new EncryptionProperties.RsaProperties();
        if (keyStore == null || keyStore.getLocation() == null) {
            return initializeResolverWithDefaultTextEncryptor(encryptionProperties);
        } else {
            Resource keyStoreResource = this.resourceLoader.getResource(keyStore.getLocation());
            // A configured location that resolves to no existing resource is treated as an error,
            // not as a reason to fall back.
            if (keyStoreResource.exists()) {
                // The keystore password opens the store, and the secret opens the key pair stored
                // under the alias. The password was already checked for text by
                // encryptionKeyIsPresent.
                TextEncryptor encryptor = new RsaSecretEncryptor(
                        new KeyStoreKeyFactory(keyStoreResource, keyStore.getPassword().toCharArray())
                                .getKeyPair(keyStore.getAlias(), keyStore.getSecret().toCharArray()),
                        rsaProperties.getAlgorithm(),
                        rsaProperties.getSalt(),
                        rsaProperties.isStrong());
                log.debug(PropertiesEncryptionLogger.format("Creating EncryptedPropertySourceResolver using text encryptor of type {0}", RsaSecretEncryptor.class.getSimpleName()));
                return new EncryptedPropertySourceResolver(encryptor, encryptionProperties);
            } else {
                throw new PropertiesEncryptionPostProcessorException("Invalid keystore location");
            }
        }
    }

    /**
     * Builds the encryptor from the salt and key in the properties through EncryptorFactory. This
     * path runs when RsaSecretEncryptor is absent and also as the fallback when no keystore
     * location is set.
     */
    private EncryptedPropertySourceResolver initializeResolverWithDefaultTextEncryptor(EncryptionProperties encryptionProperties) {
        TextEncryptor encryptor = new EncryptorFactory(encryptionProperties.getSalt())
                .create(encryptionProperties.getKey());
        log.debug("Creating EncryptedPropertySourceResolver using DefaultTextEncryptor (\"standard\" password-based encrypt)");
        // The comparison is exact and case-sensitive, so only the literal key changeme triggers
        // the warning. The encryptor is still created and returned.
        if ("changeme".equals(encryptionProperties.getKey())) {
            log.warn("\n\n"
                    + "*****************************************************************************************************************\n\n"
                    + "                      WARNING!\n\n"
                    + "You are using default properties encryption key. It''s not recommended to use default key in production environment.\n"
                    + "Please set either `encrypt.key` or `encrypt.key-store.*` properties in order to define encryption key.\n\n"
                    + "******************************************************************************************************************\n");
        }
        return new EncryptedPropertySourceResolver(encryptor, encryptionProperties);
    }

    /**
     * Always records exactly two results, in this order: TextEncryptor class presence, then the
     * keystore password check.
     */
    private ValidationResults runInitValidations(EncryptionProperties encryptionProperties) {
        ValidationResults validationResults = new ValidationResults();
        validationResults.addResult(classIsPresent(application, TEXT_ENCRYPTOR_CLASS_NAME) ? VALID : TEXT_ENCRYPTOR_CLASS_NOT_FOUND);
        validationResults.addResult(encryptionKeyIsPresent(encryptionProperties));
        return validationResults;
    }

    /**
     * Only a configured keystore location needs a password. No keystore, or no location, gives
     * VALID; otherwise hasText requires a non-null password with at least one non-whitespace
     * character.
     */
    private ValidationResult encryptionKeyIsPresent(EncryptionProperties encryptionProperties) {
        EncryptionProperties.KeyStore keyStore = encryptionProperties.getKeyStore();
        if (keyStore == null || keyStore.getLocation() == null) {
            return VALID;
        } else if (hasText(keyStore.getPassword())) {
            return VALID;
        } else {
            return KEYSTORE_FOUND_BUT_NO_PASSWORD_IN_ENVIRONMENT;
        }
    }

    /**
     * A plain list of results in the order they were added. Duplicates are kept here and are only
     * removed when initialize collects the errors into a Set.
     */
    public static class ValidationResults {
        private List<ValidationResult> validationResults = new ArrayList<>(5);

        void addResult(ValidationResult result) {
            validationResults.add(result);
        }

        public List<ValidationResult> getValidationResults() {
            return validationResults;
        }
    }

    /**
     * Each constant carries a message that initialize joins into the startup exception. VALID's
     * message is never used there, because VALID is filtered out.
     */
    public enum ValidationResult {
        VALID("Valid"),
        /**
         * MessageFormat fills {0} with the TextEncryptor class name when the enum is initialized.
         */
        TEXT_ENCRYPTOR_CLASS_NOT_FOUND(format("Could not load class with name {0}", TEXT_ENCRYPTOR_CLASS_NAME)),
        KEYSTORE_FOUND_BUT_NO_PASSWORD_IN_ENVIRONMENT("Keystore found but no password in Environment");

        private String validationErrorMessage;

        public String getValidationErrorMessage() {
            return validationErrorMessage;
        }

        ValidationResult(
                final String validationErrorMessage) {
            this.validationErrorMessage = validationErrorMessage;
        }
    }

    /**
     * Used when encryption is disabled or 256-bit AES is unavailable; no validations run on this
     * path.
     */
    private EncryptedPropertySourceResolver initializeResolverWithNoOpTextEncryptor(EncryptionProperties encryptionProperties) {
        return new EncryptedPropertySourceResolver(new NoOpTextEncryptor(), encryptionProperties);
    }
}
