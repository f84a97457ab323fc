/*
 * Starts minimal non-web applications with the starter's post-processor active and inspects the
 * resulting environment. Resolved {cipher} values come from a property source named "decrypted".
 * Higher-priority sources keep precedence, plain indexed siblings of an encrypted key join it, and
 * fail-on-error decides between a startup failure and an empty value. Settings are passed as
 * command-line arguments, and ciphertexts are made with a password-based encryptor matching those
 * arguments.
 */
package org.obnelor.properties.encryption.starter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.security.crypto.encrypt.Encryptors;
import org.springframework.security.crypto.encrypt.TextEncryptor;
import org.springframework.security.rsa.crypto.KeyStoreKeyFactory;
import org.springframework.security.rsa.crypto.RsaSecretEncryptor;

/**
 * Starts real applications, with the starter registered through its spring.factories.
 */
@ExtendWith(OutputCaptureExtension.class)
class PropertiesEncryptionEnvironmentPostProcessorTest {

    /**
     * KEY, SALT and ENCRYPTOR must stay in step: text made by ENCRYPTOR decrypts only in an
     * application started with these two arguments.
     */
    private static final String KEY = "--encrypt.key=test-key";
    private static final String SALT = "--encrypt.salt=cafebabe";
    private static final TextEncryptor ENCRYPTOR = Encryptors.text("test-key", "cafebabe");

    /**
     * Declares no beans, so only the starter acts on the environment.
     */
    @Configuration
    static class Application {
    }

    /**
     * Package-private so CloudBootstrapTest can start the same application; NONE keeps any web
     * server from starting.
     */
    static ConfigurableApplicationContext run(String... args) {
        return new SpringApplicationBuilder(Application.class).web(WebApplicationType.NONE).run(args);
    }

    /**
     * Produces the form the post-processor looks for: the {cipher} prefix followed by the
     * encryptor's output.
     */
    private static String cipher(String plain) {
        return "{cipher}" + ENCRYPTOR.encrypt(plain);
    }

    @Test
    void cipherValueReadsPlainFromTheDecryptedSource() {
        try (ConfigurableApplicationContext context = run(KEY, SALT, "--secret=" + cipher("plain"))) {
            assertThat(context.getEnvironment().getProperty("secret")).isEqualTo("plain");
            // The plain value is readable both through the environment and directly from the
            // decrypted source.
            assertThat(context.getEnvironment().getPropertySources().get("decrypted").getProperty("secret"))
                    .isEqualTo("plain");
        }
    }

    @Test
    void higherPrioritySourceKeepsItsValue() {
        // Default properties hold ciphertexts of "default", and command-line arguments outrank
        // them, so secret must read the decrypted override and token the plain argument rather
        // than a decrypted default.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(Application.class)
                .web(WebApplicationType.NONE).properties("secret=" + cipher("default"), "token=" + cipher("default"))
                .run(KEY, SALT, "--secret=" + cipher("override"), "--token=plain")) {
            assertThat(context.getEnvironment().getProperty("secret")).isEqualTo("override");
            assertThat(context.getEnvironment().getProperty("token")).isEqualTo("plain");
        }
    }

    @Test
    void plainIndexedKeysJoinADecryptedOne() {
        // list[0] is encrypted and list[1] plain; the decrypted source carries both, but not
        // other, which is plain and not indexed under an encrypted key.
        try (ConfigurableApplicationContext context = run(KEY, SALT, "--list[0]=" + cipher("first"), "--list[1]=second",
                "--other=value")) {
            PropertySource<?> decrypted = context.getEnvironment().getPropertySources().get("decrypted");
            assertThat(decrypted.getProperty("list[0]")).isEqualTo("first");
            assertThat(decrypted.getProperty("list[1]")).isEqualTo("second");
            assertThat(decrypted.containsProperty("other")).isFalse();
        }
    }

    @Test
    void undecryptableValueFailsStartupOrReadsEmpty() {
        // With fail-on-error left at its default, startup throws, and the message names the
        // property that failed.
        assertThatThrownBy(() -> run(KEY, SALT, "--secret={cipher}0badc0de"))
                .hasStackTraceContaining("IllegalStateException: Cannot decrypt: key= secret");

        // Turning fail-on-error off lets the same value start, and the property then reads as an
        // empty string.
        try (ConfigurableApplicationContext context = run(KEY, SALT, "--encrypt.fail-on-error=false",
                "--secret={cipher}0badc0de")) {
            assertThat(context.getEnvironment().getProperty("secret")).isEmpty();
        }
    }

    @Test
    void disabledLeavesValuesAsWritten() {
        // With encryption disabled and no key given, the value stays exactly as written, prefix
        // included.
        try (ConfigurableApplicationContext context = run("--encrypt.disable=true", "--secret={cipher}0badc0de")) {
            assertThat(context.getEnvironment().getProperty("secret")).isEqualTo("{cipher}0badc0de");
        }
    }

    @Test
    void keyStoreKeyPairDecrypts() {
        // Built from the same keystore, passwords and alias passed as arguments below, so its
        // ciphertext decrypts only with that key pair.
        TextEncryptor rsa = new RsaSecretEncryptor(new KeyStoreKeyFactory(new ClassPathResource("test.jks"),
                "storepass".toCharArray()).getKeyPair("test", "keypass".toCharArray()));
        try (ConfigurableApplicationContext context = run("--encrypt.key-store.location=classpath:test.jks",
                "--encrypt.key-store.password=storepass", "--encrypt.key-store.alias=test",
                "--encrypt.key-store.secret=keypass", "--secret={cipher}" + rsa.encrypt("plain"))) {
            assertThat(context.getEnvironment().getProperty("secret")).isEqualTo("plain");
        }
    }

    @Test
    void libraryLogIsWrittenWhenTheApplicationIsReady(CapturedOutput output) {
        // No encrypt.key is given; the output must report that the post-processor finished and
        // carry text that mentions `encrypt.key`.
        run("--secret=plain").close();

        assertThat(output).contains("PropertiesEncryptionEnvironmentPostProcessor finished",
                "It's not recommended", "`encrypt.key`");
    }
}
