package org.obnelor.properties.encryption.service.loaders;

import java.util.Optional;

import org.obnelor.properties.encryption.service.properties.EncryptionProperties;

/**
 * An {@link EncryptionPropertiesLoader} is a loader of {@link EncryptionProperties}. An {@link EncryptionPropertiesLoader}
 * is a kind of mechanism through {@link EncryptionProperties} can be resolved. A {@link EncryptionPropertiesLoader}
 * can resolve a default {@link EncryptionProperties}
 * {@link EncryptionPropertiesLoader} with highest priority will override the start properties.
 */
@SuppressWarnings("squid:S1214")
public interface EncryptionPropertiesLoader {

	/**
	 * This priority indicate an {@link EncryptionPropertiesLoader} which loading properties of {@link EncryptionProperties}
	 * with the highest priority.
	 */
	public static final int HIGHEST_PRIORITY = Integer.MAX_VALUE;

	/**
	 * This priority indicate an {@link EncryptionPropertiesLoader} which loading properties of {@link EncryptionProperties}
	 * with the lowest priority.
	 */
	public static final int LOWEST_PRIORITY = Integer.MIN_VALUE;

	/**
	 * Load {@link EncryptionProperties}
	 * 
	 * @return the instance of {@link EncryptionProperties}
	 */
	Optional<EncryptionProperties> loadProperties();

	/**
	 * The priority indicates the finality of {@link #loadProperties()} method result. The properties which are resolved by
	 * loader with highest priority can replace the previously resolved properties.
	 * 
	 * @return the priority of this loader
	 */
	int priority();
}
