/*
 * Hands out one shared static logger for all callers of getLogger, so every caller writes into the
 * same buffer. Its info, warn and debug calls format their pattern with MessageFormat and store
 * the result in a Spring DeferredLog. Nothing is written out until replay() sends the buffered
 * messages to the log for the PropertiesEncryptionLogger class.
 */
package org.obnelor.properties.encryption.service.utils;

import java.text.MessageFormat;

import org.springframework.boot.logging.DeferredLog;

public final class PropertiesEncryptionLoggerFactory {

    private static PropertiesEncryptionLogger LOGGER_INSTANCE = new PropertiesEncryptionLogger(PropertiesEncryptionLogger.class);

    public static PropertiesEncryptionLogger getLogger() {
        return LOGGER_INSTANCE;
    }

    public static class PropertiesEncryptionLogger {

        private final DeferredLog log;
        private final Class<?> replayToClazz;

        private PropertiesEncryptionLogger(Class clazz) {
            this.replayToClazz = clazz;
            this.log = new DeferredLog();
        }

        public DeferredLog getSpringDeferredLog() {
            return this.log;
        }

        public void info(String pattern, Object... args) {
            log.info(format(pattern, args));
        }

        public void warn(String pattern, Object... args) {
            log.warn(format(pattern, args));
        }

        public void debug(String pattern, Object... args) {
            log.debug(format(pattern, args));
        }

        public void debug(String pattern, Throwable throwable, Object... args) {
            log.debug(format(pattern, args), throwable);
        }

        /**
         * Unlike the other levels, the message is passed on without MessageFormat formatting, so
         * braces and quotes in it stay as written.
         */
        public void error(String message, Throwable throwable) {
            log.error(message, throwable);
        }

        /**
         * MessageFormat rules apply: {0}, {1} pick arguments by index and single quotes escape, so
         * format("it''s {0}", 5) gives "it's 5". Numbers are formatted for the default locale.
         */
        public static String format(String pattern, Object... args) {
            return MessageFormat.format(pattern, args);
        }

        public void replay() {
            log.replayTo(replayToClazz);
        }
    }
}
