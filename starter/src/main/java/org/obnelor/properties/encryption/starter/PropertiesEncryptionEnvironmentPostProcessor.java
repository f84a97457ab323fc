/*
 * Decrypts encrypted property values in a Spring Boot environment and exposes them through a new
 * highest-priority property source. postProcessEnvironment does nothing when a Spring Cloud
 * bootstrap listener is registered. Otherwise it builds a resolver from the default encryption
 * property loaders, walks every enumerable source from lowest to highest priority into one
 * override map, and adds that map in front of all other sources. When no resolver can be built,
 * failOnError chooses between throwing and falling back to a NoOpTextEncryptor-based resolver.
 */
package org.obnelor.properties.encryption.starter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.obnelor.properties.encryption.service.EncryptedPropertySourceResolver;
import org.obnelor.properties.encryption.service.PropertiesEncryptionServiceInitializer;
import org.obnelor.properties.encryption.service.constants.Order;
import org.obnelor.properties.encryption.service.encryptor.NoOpTextEncryptor;
import org.obnelor.properties.encryption.service.exceptions.PropertiesEncryptionException;
import org.obnelor.properties.encryption.service.loaders.EncryptionPropertiesLoader;
import org.obnelor.properties.encryption.service.properties.EncryptionProperties;
import org.obnelor.properties.encryption.service.utils.PropertiesEncryptionLoggerFactory;
import org.obnelor.properties.encryption.service.utils.PropertiesEncryptionUtils;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;
import org.springframework.core.env.PropertySources;
import org.springframework.core.env.SystemEnvironmentPropertySource;

public class PropertiesEncryptionEnvironmentPostProcessor implements EnvironmentPostProcessor, Ordered {
	private static final PropertiesEncryptionLoggerFactory.PropertiesEncryptionLogger log = PropertiesEncryptionLoggerFactory.getLogger();

	private static final String DECRYPTED_PROPERTY_SOURCE_NAME = "decrypted";

	/**
	 * Matches indexed keys: an optional prefix, a bracketed number and an optional dotted suffix.
	 * For example "servers[0].host" and "list[2]" match, while "servers.host" or any key with
	 * whitespace does not.
	 */
	private static final Pattern COLLECTION_PROPERTY = Pattern.compile("(\\S+)?\\[(\\d+)\\](\\.\\S+)?");

	@Override
	public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
		// With a bootstrap listener present, no decryption runs and no "decrypted" source is
		// added.
		if (isNotCloudEnvironment(application)) {
			log.info("Starting PropertiesEncryptionEnvironmentPostProcessor...");

			List<EncryptionPropertiesLoader> propertyLoaders = PropertiesEncryptionUtils.getDefaultEncryptionPropertyLoaders(environment);
			PropertiesEncryptionServiceInitializer initializer = new PropertiesEncryptionServiceInitializer(application,
					propertyLoaders);
			EncryptedPropertySourceResolver resolver = getEncryptedPropertiesResolver(initializer);
			MutablePropertySources propertySources = environment.getPropertySources();
			Map<String, Object> decryptedProperties = decrypt(propertySources, resolver);

			// Inserted even when the map is empty.
			insert(propertySources, new SystemEnvironmentPropertySource(DECRYPTED_PROPERTY_SOURCE_NAME, decryptedProperties));

			log.info("PropertiesEncryptionEnvironmentPostProcessor finished");
		}
	}

	@Override
	public int getOrder() {
		return Order.DEFAULT_OL_ORDER;
	}

	/**
	 * Detection is a substring test on the listener's class name, so any class whose name contains
	 * that text also counts.
	 */
	private boolean isNotCloudEnvironment(SpringApplication application) {
		return application
				.getListeners()
				.stream()
				.noneMatch(
						listener -> listener.getClass().getName()
								.contains("org.springframework.cloud.bootstrap.BootstrapApplicationListener"));

	}

	private Map<String, Object> decrypt(PropertySources propertySources, EncryptedPropertySourceResolver resolver) {
		Map<String, Object> overrides = new LinkedHashMap<>();

		// Lowest priority first, so a value from a higher-priority source replaces a lower one.
		List<PropertySource<?>> sources = new ArrayList<>();
		// Inserting each source at index 0 reverses the order: sources [A, B, C], with A highest,
		// become [C, B, A], so A is processed last.
		propertySources.forEach(source -> sources.add(0, source));
		for (PropertySource<?> source : sources) {
			decrypt(source, overrides, resolver);
		}

		return overrides;
	}

	/**
	 * Non-enumerable sources are skipped because their keys cannot be listed. Null values are also
	 * skipped and leave any existing override for that key unchanged.
	 */
	private void decrypt(PropertySource<?> source, Map<String, Object> overrides, EncryptedPropertySourceResolver resolver) {
		if (source instanceof EnumerablePropertySource) {
			Map<String, Object> otherCollectionProperties = new LinkedHashMap<>();
			boolean sourceHasDecryptedCollection = false;
			EnumerablePropertySource<?> enumerable = (EnumerablePropertySource<?>) source;
			for (String key : enumerable.getPropertyNames()) {
				Object property = source.getProperty(key);
				if (property != null) {
					String value = property.toString();
					if (PropertiesEncryptionUtils.isEncrypted(value)) {
						try {
							value = resolver.resolveValue(value);
							log.debug("Decrypted: key= {0}", key);
						} catch (Exception e) {
							String message = "Cannot decrypt: key= " + key;
							// With failOnError set, the whole post-processing stops with the
							// original exception as the cause.
							if (resolver.getEncryptionProperties().isFailOnError()) {
								throw new IllegalStateException(message, e);
							}
							// The stack trace is logged only when debug logging is on; otherwise
							// only the key is warned about.
							if (log.getSpringDeferredLog().isDebugEnabled()) {
								log.debug(message, e);
							} else {
								log.warn(message);
							}
							// The key is still overridden, with an empty string, so a lower
							// source's ciphertext or value is not exposed.
							value = "";
						}
						if (COLLECTION_PROPERTY.matcher(key).matches()) {
							sourceHasDecryptedCollection = true;
						}
						overrides.put(key, value);
					} else if (COLLECTION_PROPERTY.matcher(key).matches()) {
						otherCollectionProperties.put(key, value);
					} else {
						// A plain value in a higher-priority source is not shadowed by a decrypted one.
						overrides.remove(key);
					}
				}
			}
			// The decrypted source then carries the source's whole set of indexed keys, not just
			// the decrypted ones. For example, list[0]=encrypted and list[1]=plain both land in
			// overrides. This covers every indexed key in the source, not only those of the same
			// list.
			if (sourceHasDecryptedCollection && !otherCollectionProperties.isEmpty()) {
				overrides.putAll(otherCollectionProperties);
			}
		}
	}

	private void insert(MutablePropertySources propertySources, SystemEnvironmentPropertySource propertySource) {
		// Placed first, so its values win over every existing source.
		propertySources.addFirst(propertySource);

	}

	private EncryptedPropertySourceResolver getEncryptedPropertiesResolver(PropertiesEncryptionServiceInitializer initializer) {
		Optional<EncryptedPropertySourceResolver> optional = initializer.getResolver();
		EncryptionProperties encryptionProperties = initializer.getEncryptionProperties();
		EncryptedPropertySourceResolver resolver;
		// With failOnError set, a missing resolver aborts startup with
		// PropertiesEncryptionException.
		if (encryptionProperties.isFailOnError()) {
			resolver = optional.orElseThrow(() -> new PropertiesEncryptionException(MessageFormat
					.format("Could not create {0}; Check encrypt.* configurations", EncryptedPropertySourceResolver.class.getSimpleName())));
		} else {
			resolver = optional
					.orElse(new EncryptedPropertySourceResolver(new NoOpTextEncryptor(), encryptionProperties));
		}
		return resolver;
	}

}
