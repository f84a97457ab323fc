/*
 * Reads encryption settings from the YAML file at EncryptionConstants.ENCRYPTION_CONFIG_PATH,
 * expecting them under a top-level encrypt key. It replaces the base loadProperties with its own
 * flow: check that the file exists, open it, parse it with a SnakeYAML instance that maps
 * kebab-case keys to camel-case bean properties, then unwrap the encrypt section. It returns an
 * empty Optional when the file is missing, an IOException occurs, there is no encrypt section, or
 * the values equal a default EncryptionProperties.
 */
package org.obnelor.properties.encryption.service.loaders.impl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Optional;

import org.apache.commons.text.CaseUtils;
import org.obnelor.properties.encryption.service.constants.EncryptionConstants;
import org.obnelor.properties.encryption.service.exceptions.NotImplementedException;
import org.obnelor.properties.encryption.service.loaders.AbstractEncryptionPropertiesLoader;
import org.obnelor.properties.encryption.service.properties.EncryptionProperties;
import org.obnelor.properties.encryption.service.utils.PropertiesEncryptionLoggerFactory;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.introspector.Property;
import org.yaml.snakeyaml.introspector.PropertyUtils;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A {@link UserEnvironmentPropertiesLoader} loads all properties of {@link EncryptionProperties} from {@link EncryptionConstants#ENCRYPTION_CONFIG_PATH} if exists.
 */
public class UserEnvironmentPropertiesLoader extends AbstractEncryptionPropertiesLoader {

	private static final PropertiesEncryptionLoggerFactory.PropertiesEncryptionLogger log = PropertiesEncryptionLoggerFactory.getLogger();

	@Override
	public Optional<EncryptionProperties> loadProperties() {
		log.debug("Resolving {0} in {1}", EncryptionProperties.class.getSimpleName(), this.getClass().getSimpleName());
		// Files.exists is false both for a missing file and when existence cannot be determined;
		// either case falls through to the debug message and an empty result.
		if (Files.exists(EncryptionConstants.ENCRYPTION_CONFIG_PATH)) {
			// try-with-resources closes the stream whether parsing returns normally or throws.
			try (InputStream fileInputStream = Files.newInputStream(EncryptionConstants.ENCRYPTION_CONFIG_PATH)) {
				Yaml yaml = buildSnakeYamlParser();
				EncryptionPropertiesWrapper encryptionPropertiesWrapper = yaml.loadAs(fileInputStream,
						EncryptionPropertiesWrapper.class);
				// loadAs gives null for an empty document, and encrypt stays null when the file
				// has no encrypt key, so both levels are checked before use.
				EncryptionProperties encryptionProperties = encryptionPropertiesWrapper != null ? encryptionPropertiesWrapper.getEncrypt() : null;
				// isNotDefault comes from the base class; a section whose values all match a
				// default instance counts as nothing loaded.
				if (encryptionProperties != null && isNotDefault(encryptionProperties)) {
					return Optional.of(encryptionProperties);
				}
				log.debug("Properties resolved by {0} are identical to default {1}", getClass().getSimpleName(),
						EncryptionProperties.class.getSimpleName());
				// return empty Optional which indicates no properties loaded.
				return Optional.empty();
			} catch (IOException e) {
				// Read failures are logged and turned into an empty result rather than passed to
				// the caller.
				log.error(e.getMessage(), e);
				return Optional.empty();
			}
		}
		log.debug("Cannot find EncryptionConfiguration file with absolute path: {0}",
				EncryptionConstants.ENCRYPTION_CONFIG_PATH.toAbsolutePath());
		return Optional.empty();
	}

	/**
	 * SnakeYaml configuration for mapping Yaml attributes in Kebab case to Java attributes in
	 * camel case.
	 *
	 * @return SnakeYaml instance correctly initialized mapping the Kebab case to Camel case.
	 */
	private Yaml buildSnakeYamlParser() {
		Representer representer = new Representer();
		// This setting affects only the representer; loading relies on the constructor's
		// PropertyUtils, which is configured separately below.
		representer.getPropertyUtils().setSkipMissingProperties(true);
		Constructor constructor = new Constructor(EncryptionPropertiesWrapper.class);
		constructor.setPropertyUtils(new PropertyUtils() {
			@Override
			public Property getProperty(Class<? extends Object> type, String name) {
				// A name containing a hyphen is camel-cased with '-' as delimiter and a lowercase
				// first letter, so key-store becomes keyStore and fail-on-error becomes
				// failOnError; other names pass through unchanged.
				if (name.indexOf('-') > -1) {
					name = CaseUtils.toCamelCase(name, false, new char[] { '-' });
				}
				return super.getProperty(type, name);
			}
		});
		// This is set on the custom PropertyUtils after it is installed, so YAML keys with no
		// matching bean property are skipped instead of failing the load.
		constructor.getPropertyUtils().setSkipMissingProperties(true);
		return new Yaml(constructor, representer);
	}

	/**
	 * Shape of the YAML root: SnakeYAML builds it with the public no-argument constructor and
	 * fills the top-level encrypt key through setEncrypt.
	 */
	public static class EncryptionPropertiesWrapper {

		private EncryptionProperties encrypt;

		public EncryptionPropertiesWrapper() {
		}

		public EncryptionProperties getEncrypt() {
			return encrypt;
		}

		public void setEncrypt(final EncryptionProperties encrypt) {
			this.encrypt = encrypt;
		}
	}

	@Override
	public int priority() {
		return EncryptionConstants.USER_ENVIRONMENT_PROPERTY_LOADER_PRIORITY;
	}

	/**
	 * These hooks are never reached because loadProperties is overridden without using the base
	 * flow, so each one simply throws.
	 */
	@Override
	protected EncryptionProperties loadEncryptionProperties() {
		throw new NotImplementedException();
	}

	@Override
	protected EncryptionProperties.KeyStore loadKeyStoreProperties() {
		throw new NotImplementedException();
	}

	@Override
	protected EncryptionProperties.RsaProperties loadRsaProperties() {
		throw new NotImplementedException();
	}
}
