/*
 * Starts a Spring Boot application whose runner prints the configured {cipher} properties as the
 * environment resolves them. For each non-option command-line argument, it also prints a {cipher}
 * value made by a text encryptor bean. That bean is built from the same environment the properties
 * are read from.
 */
package org.obnelor.properties.encryption.example;

import org.obnelor.properties.encryption.service.utils.TextEncryptorBeanUtils;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.security.crypto.encrypt.TextEncryptor;

/**
 * Prints the {cipher} properties of application.properties as the environment gives them, once
 * the starter has decrypted them, and a {cipher} value for each plain command-line argument.
 */
@SpringBootApplication
public class ExampleApplication {

    /**
     * Names looked up in the environment at startup; each is printed exactly as the environment
     * returns it.
     */
    private static final String[] ENCRYPTED_PROPERTIES = {"example.database-password", "example.api-token"};

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public TextEncryptor textEncryptor(ConfigurableEnvironment environment) {
        // The encryptor comes from the environment's own settings, so the encrypt.key and
        // encrypt.salt in effect decide what it produces, as TextEncryptorBeanUtilsTest checks.
        return TextEncryptorBeanUtils.textEncryptor(environment);
    }

    @Bean
    public ApplicationRunner printValues(ConfigurableEnvironment environment, TextEncryptor textEncryptor) {
        return arguments -> {
            for (String name : ENCRYPTED_PROPERTIES) {
                System.out.println(name + " = " + environment.getProperty(name));
            }
            // getNonOptionArgs skips arguments of the form --name=value, so only bare words are
            // encrypted; running with hello prints "hello -> {cipher}" followed by its ciphertext.
            for (String plain : arguments.getNonOptionArgs()) {
                System.out.println(plain + " -> {cipher}" + textEncryptor.encrypt(plain));
            }
        };
    }
}
