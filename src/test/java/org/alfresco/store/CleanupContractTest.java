/*
 * Checks how CleanupScheduler shares the cleanup duty through the JSON contract file. A peer entry
 * that is not yet due keeps it from deleting. An overdue peer or an unreadable contract is taken
 * over, and a contract path that cannot be written stops the start. Each test writes its own
 * contract and then calls cleanUpTempContent directly. Content older than 100 ms counts as old.
 */
package org.alfresco.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.alfresco.store.data.model.RegisterEntry;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The scheduled run goes off once at start and then not for an hour, so each test runs the
 * scheduler's cleanup itself on a contract that it writes.
 */
@SpringBootTest(properties = {"scheduler.content.age.millis=100", "scheduler.cleanup.interval=3600000"})
class CleanupContractTest
{
    // Static, so one folder serves the whole class and the cached Spring context; the contract
    // carries over between tests, which is why each test writes its own first.
    @TempDir
    static Path folder;

    @DynamicPropertySource
    static void folders(DynamicPropertyRegistry registry)
    {
        registry.add("fileStorePath", () -> folder.resolve("store").toString());
        registry.add("scheduler.contract.path", () -> folder.resolve("contract.json").toString());
    }

    @Autowired
    private CleanupScheduler scheduler;

    private final ObjectMapper mapper = new ObjectMapper();

    private Path oldFile;

    @BeforeEach
    void oldFileAfterTheFirstCleanup() throws Exception
    {
        // The first cleanup has ended once the contract holds its measured duration.
        for (int wait = 0; wait < 100 && contract().getLastCleanupDuration() == 3600000; wait++)
        {
            Thread.sleep(50);
        }
        oldFile = Files.writeString(folder.resolve("store").resolve("old"), "content");
        // 200 ms is twice the 100 ms content age, so the file is old enough to be deleted by the
        // next cleanup that actually runs.
        Thread.sleep(200);
    }

    @Test
    void anotherSchedulerThatIsNotOverdueKeepsThisOneFromCleaning() throws Exception
    {
        // Due a minute from now, so the other scheduler is not overdue and keeps its claim.
        writeContract(System.currentTimeMillis() + 60000);

        scheduler.cleanUpTempContent();

        // The file survives and the contract still names the peer, so a skipped run neither cleans
        // nor rewrites the contract.
        assertTrue(Files.exists(oldFile));
        assertEquals("other", contract().getSchedulerId());
    }

    @Test
    void anOverdueSchedulerIsTakenOverAndThisOneCleansFromThenOn() throws Exception
    {
        // Due a second ago, so the peer counts as overdue.
        writeContract(System.currentTimeMillis() - 1000);

        scheduler.cleanUpTempContent();

        assertFalse(Files.exists(oldFile));
        RegisterEntry entry = contract();
        assertNotEquals("other", entry.getSchedulerId());
        // The new owner has written a next cleanup in the future.
        assertTrue(entry.getNextCleanupTimestamp() > System.currentTimeMillis());

        // Now registered, it cleans on its next run although that run is not overdue.
        Files.writeString(oldFile, "content");
        Thread.sleep(200);
        scheduler.cleanUpTempContent();
        assertFalse(Files.exists(oldFile));
        assertEquals(entry.getSchedulerId(), contract().getSchedulerId());
    }

    @Test
    void aHalfWrittenContractIsTakenOver() throws Exception
    {
        // Truncated JSON that cannot be parsed, as if a writer stopped halfway.
        Files.writeString(contractFile().toPath(), "{\"schedulerId\":\"oth");

        scheduler.cleanUpTempContent();

        assertFalse(Files.exists(oldFile));
        assertNotEquals("other", contract().getSchedulerId());
    }

    @Test
    void aContractThatCannotBeMadeStopsTheStart()
    {
        // Its parent folder "missing" is never created, so the contract cannot be written there.
        String contractPath = folder.resolve("missing").resolve("contract.json").toString();

        // Starts a separate non-web context by hand; the scheduler's own failure is the cause
        // wrapped in the BeanCreationException.
        BeanCreationException e = assertThrows(BeanCreationException.class, () -> new SpringApplicationBuilder(SharedFileStoreApplication.class)
                .web(WebApplicationType.NONE)
                .run("--fileStorePath=" + folder.resolve("store"), "--scheduler.contract.path=" + contractPath, "--scheduler.content.age.millis=100"));

        assertEquals("Fatal error. Could not create file store cleanup scheduler contract.", e.getCause().getMessage());
    }

    // Reads the file afresh on each call and throws if it does not parse as an entry.
    private RegisterEntry contract() throws Exception
    {
        return mapper.readValue(contractFile(), RegisterEntry.class);
    }

    private void writeContract(long nextCleanupTimestamp) throws Exception
    {
        RegisterEntry entry = new RegisterEntry();
        entry.setSchedulerId("other");
        entry.setLastCleanupDuration(10);
        entry.setNextCleanupTimestamp(nextCleanupTimestamp);
        // Overwrites whatever entry is there, claiming the contract for "other".
        mapper.writeValue(contractFile(), entry);
    }

    private File contractFile()
    {
        return folder.resolve("contract.json").toFile();
    }
}
