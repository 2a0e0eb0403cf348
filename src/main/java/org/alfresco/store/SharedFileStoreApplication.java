/*
 * Starts the shared file store as a Spring Boot web service, with scheduling enabled so that
 * CleanupScheduler runs by itself.
 */
package org.alfresco.store;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class SharedFileStoreApplication
{
    public static void main(String[] args)
    {
        SpringApplication.run(SharedFileStoreApplication.class, args);
    }
}
