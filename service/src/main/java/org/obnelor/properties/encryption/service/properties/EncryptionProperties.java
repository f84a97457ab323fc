/*
 * Holds the encryption settings as plain mutable beans: top-level switches, the password key and
 * salt, and two nested objects for a keystore and for the RSA encryptor built from it. equals and
 * hashCode cover every field, the nested objects included, so a loaded instance can be compared
 * with a freshly built one to tell whether anything was set. Both nested objects are created when
 * the outer one is, so getKeyStore and getRsa return non-null values unless a setter replaces them
 * with null.
 */
package org.obnelor.properties.encryption.service.properties;

import java.util.Objects;

import org.springframework.security.rsa.crypto.RsaAlgorithm;

/**
 * The encryption settings, as each loader finds them and as they are merged. A JavaBean, so
 * SnakeYAML can fill it from the "encrypt" key. A new instance holds the defaults, and a loader
 * that found nothing returns one equal to it.
 */
public class EncryptionProperties {
    /**
     * False unless set; the initializer test shows a true value leads to a no-op encryptor.
     */
    private boolean disabled = false;
    /**
     * Default password and salt; a user file that only repeats these two values loads as nothing
     * found, as the loading test shows.
     */
    private String key = "changeme";
    private String salt = "deadbeef";
    /**
     * True by default, and the starter test shows startup failing on a value that cannot be
     * decrypted; when false, that property reads as an empty string instead.
     */
    private boolean failOnError = true;
    /**
     * Created with all four fields null, so the keyStore of one new instance equals that of
     * another and does not break the comparison with defaults.
     */
    private KeyStore keyStore = new KeyStore();
    private RsaProperties rsa = new RsaProperties();

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public boolean isFailOnError() {
        return failOnError;
    }

    public void setFailOnError(boolean failOnError) {
        this.failOnError = failOnError;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public void setKeyStore(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    public RsaProperties getRsa() {
        return rsa;
    }

    public void setRsa(RsaProperties rsa) {
        this.rsa = rsa;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        EncryptionProperties that = (EncryptionProperties) o;
        // Any difference, down to a single nested keystore or RSA field, makes two instances
        // unequal.
        return disabled == that.disabled && failOnError == that.failOnError && Objects.equals(key, that.key)
                && Objects.equals(salt, that.salt) && Objects.equals(keyStore, that.keyStore)
                && Objects.equals(rsa, that.rsa);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal instances always share a hash.
        return Objects.hash(disabled, key, salt, failOnError, keyStore, rsa);
    }

    /**
     * The keystore that holds the RSA key pair. Null fields are unset, and the merge fills them
     * from a lower-priority loader.
     */
    public static class KeyStore {
        /**
         * All four start null; the initializer test passes all four for a working keystore, and
         * leaving out the password stops initialization.
         */
        private String location;
        private String password;
        private String alias;
        private String secret;

        public String getLocation() {
            return location;
        }

        public void setLocation(String location) {
            this.location = location;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public String getSecret() {
            return secret;
        }

        public void setSecret(String secret) {
            this.secret = secret;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            KeyStore that = (KeyStore) o;
            return Objects.equals(location, that.location) && Objects.equals(password, that.password)
                    && Objects.equals(alias, that.alias) && Objects.equals(secret, that.secret);
        }

        @Override
        public int hashCode() {
            return Objects.hash(location, password, alias, secret);
        }
    }

    /**
     * Settings of the RSA encryptor built from the keystore's key pair.
     */
    public static class RsaProperties {
        /**
         * RsaAlgorithm.DEFAULT unless set; the environment-variable test reads OAEP into it.
         */
        private RsaAlgorithm algorithm = RsaAlgorithm.DEFAULT;
        /**
         * A salt of the RSA encryptor's own, separate from the top-level salt, though it starts
         * with the same string.
         */
        private String salt = "deadbeef";
        private boolean strong = false;

        public RsaAlgorithm getAlgorithm() {
            return algorithm;
        }

        public void setAlgorithm(RsaAlgorithm algorithm) {
            this.algorithm = algorithm;
        }

        public String getSalt() {
            return salt;
        }

        public void setSalt(String salt) {
            this.salt = salt;
        }

        public boolean isStrong() {
            return strong;
        }

        public void setStrong(boolean strong) {
            this.strong = strong;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            RsaProperties that = (RsaProperties) o;
            // algorithm is an enum, so identity comparison is enough.
            return strong == that.strong && algorithm == that.algorithm && Objects.equals(salt, that.salt);
        }

        @Override
        public int hashCode() {
            return Objects.hash(algorithm, salt, strong);
        }
    }
}
