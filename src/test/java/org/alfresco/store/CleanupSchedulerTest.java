/*
 * Lets the scheduler run on its own timer, every 200 ms with a 2000 ms content age. It checks that
 * a new file survives several runs and is removed only once it is old. It also checks that the
 * contract then names a scheduler and a next run after the file was written.
 */
package org.alfresco.store;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.alfresco.store.data.model.RegisterEntry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * DirtiesContext closes this context after the class, so its 200 ms timer does not keep running
 * once these tests end.
 */
@SpringBootTest(properties = {"scheduler.content.age.millis=2000", "scheduler.cleanup.interval=200"})
@DirtiesContext
class CleanupSchedulerTest
{
    @TempDir
    static Path folder;

    @DynamicPropertySource
    static void folders(DynamicPropertyRegistry registry)
    {
        registry.add("fileStorePath", () -> folder.resolve("store").toString());
        registry.add("scheduler.contract.path", () -> folder.resolve("contract.json").toString());
    }

    @Test
    void scheduledCleanupDeletesOnlyOldFilesAndKeepsTheContract() throws Exception
    {
        Path file = Files.writeString(folder.resolve("store").resolve("file"), "content");
        long created = System.currentTimeMillis();

        // After one second, half the content age, about five runs have gone by, and all of them
        // must have kept the file.
        Thread.sleep(1000);
        assertTrue(Files.exists(file), "a young file stays through several cleanups");

        // Waits at most ten seconds from creation; the file should go shortly after it turns two
        // seconds old.
        while (Files.exists(file) && System.currentTimeMillis() - created < 10000)
        {
            Thread.sleep(100);
        }
        assertFalse(Files.exists(file), "an old file goes");

        RegisterEntry entry = new ObjectMapper().readValue(folder.resolve("contract.json").toFile(), RegisterEntry.class);
        assertNotNull(entry.getSchedulerId());
        // A next timestamp later than the file's creation shows that a run recorded itself after
        // the file was written.
        assertTrue(entry.getNextCleanupTimestamp() > created);
    }
}
