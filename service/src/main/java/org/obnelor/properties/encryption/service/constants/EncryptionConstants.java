/*
 * Holds the {cipher} prefix, the path of a per-user encryption-config.yml, and numeric priorities
 * for the property loaders, ranging from Integer.MIN_VALUE up to Integer.MAX_VALUE.
 */
package org.obnelor.properties.encryption.service.constants;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class EncryptionConstants {

    public static final String CIPHER_PREFIX = "{cipher}";
    private EncryptionConstants() {}

    /**
     * Built once at class load from the user.home system property.
     */
    public static final Path ENCRYPTION_CONFIG_PATH = Paths.get(System.getProperty("user.home"), ".openlegacy", "encryption-config.yml");
    public static int DEFAULT_ENCRYPTION_PROPERTY_LOADER_PRIORITY = Integer.MIN_VALUE;
    public static int USER_ENVIRONMENT_PROPERTY_LOADER_PRIORITY = 0;
    public static int SYSTEM_ENVIRONMENT_PROPERTY_LOADER_PRIORITY = 10;
    public static int SPRING_ENVIRONMENT_PROPERTY_LOADER_PRIORITY = Integer.MAX_VALUE;
}
