package org.obnelor.properties.encryption.starter;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Runs in a surefire execution of its own, the only one with Spring Cloud's bootstrap listener on
 * the classpath. Spring Cloud drops a "decrypted" source of its own accord, so the library's log
 * tells whether the post-processor ran.
 */
@ExtendWith(OutputCaptureExtension.class)
class CloudBootstrapTest {

    @Test
    void bootstrapListenerTurnsThePostProcessorOff(CapturedOutput output) {
        try (ConfigurableApplicationContext context = PropertiesEncryptionEnvironmentPostProcessorTest.run()) {
            assertThat(context.getEnvironment().getPropertySources().contains("decrypted")).isFalse();
        }
        assertThat(output).doesNotContain("PropertiesEncryptionEnvironmentPostProcessor");
    }
}
