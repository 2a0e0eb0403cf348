/*
 * Sends one request to /live with the liveness store switched on. It checks that the probe
 * performs a store and reports how long it took. It also checks that the store folder is empty
 * afterwards, so the probe's file does not remain.
 */
package org.alfresco.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Runs in its own Surefire execution, which sets the environment variable livenessStoreEnabled=true.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class LiveProbeStoreTest
{
    @TempDir
    static Path folder;

    @DynamicPropertySource
    static void folders(DynamicPropertyRegistry registry)
    {
        registry.add("fileStorePath", () -> folder.resolve("store").toString());
        registry.add("scheduler.contract.path", () -> folder.resolve("contract.json").toString());
    }

    @Autowired
    private TestRestTemplate rest;

    @Test
    void liveProbeStoresDuringWarmUpWhenEnabled() throws Exception
    {
        // Any whole number of milliseconds matches; only the wording and the ms suffix are fixed.
        assertTrue(rest.getForObject("/live", String.class).matches("Live Probe: Store \\d+ms"));
        try (var files = Files.list(folder.resolve("store")))
        {
            // Files.list throws if the folder does not exist, so this also shows the store folder
            // has been created.
            assertEquals(0, files.count());
        }
    }
}
