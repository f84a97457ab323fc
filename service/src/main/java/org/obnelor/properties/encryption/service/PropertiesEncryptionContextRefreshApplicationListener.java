/*
 * Calls replay on the shared encryption logger once Spring Boot publishes ApplicationReadyEvent.
 * This happens for a root context whose id lacks "bootstrap" and for any context whose id contains
 * "bootstrap". A context with a null id, or a child context without "bootstrap" in its id, replays
 * nothing.
 */
package org.obnelor.properties.encryption.service;

import org.obnelor.properties.encryption.service.utils.PropertiesEncryptionLoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;

public class PropertiesEncryptionContextRefreshApplicationListener
        implements ApplicationListener<ApplicationReadyEvent> {
    PropertiesEncryptionLoggerFactory.PropertiesEncryptionLogger logger = PropertiesEncryptionLoggerFactory.getLogger();

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        ApplicationContext applicationContext = event.getApplicationContext();
        String id = applicationContext.getId();
        if(applicationContext.getParent() == null && id != null && !id.contains("bootstrap")){
            logger.replay();
        }
        if (id != null && id.contains("bootstrap")) {
            logger.replay();
        }
    }
}
