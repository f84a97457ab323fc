/*
 * Names the environment variables for disabling encryption, the password-based key and salt, and
 * fail-on-error. It also names those for the keystore location, password, alias and secret, and
 * for the RSA algorithm, strength flag and salt.
 */
package org.obnelor.properties.encryption.service.constants;

public final class EnvironmentVariables {
    private EnvironmentVariables(){}

    public static String DISABLE_ENCRYPTION = "OL_DISABLE_ENCRYPTION";
    public static String ENCRYPTION_KEY = "OL_ENCRYPTION_KEY";
    public static String ENCRYPTION_SALT = "OL_ENCRYPTION_SALT";
    public static String ENCRYPTION_FAIL_ON_ERROR = "OL_ENCRYPTION_FAIL_ON_ERROR";

    public static String KEYSTORE_LOCATION = "OL_KEYSTORE_LOCATION";
    public static String KEYSTORE_PASSWORD = "OL_KEYSTORE_PASSWORD";
    public static String KEYSTORE_ALIAS = "OL_KEYSTORE_ALIAS";
    public static String KEYSTORE_SECRET = "OL_KEYSTORE_SECRET";
    public static String ENCRYPTION_RSA_ALGORITHM = "OL_ENCRYPTION_RSA_ALGORITHM";
    public static String ENCRYPTION_RSA_STRONG = "OL_ENCRYPTION_RSA_STRONG";
    public static String ENCRYPTION_RSA_SALT = "OL_ENCRYPTION_RSA_SALT";
}
