/*
 * Drives the REST API over a random port against a temporary store folder. An upload answers 201
 * with a UUID ref, and a file is stored under that name. A download returns the bytes as an
 * octet-stream attachment, and a delete answers 204. A malformed or unknown ref answers with the
 * error body, and the ready and live probes are checked. Most tests put files straight into the
 * folder rather than through POST, so retrieval and deletion are checked on their own.
 */
package org.alfresco.store;

import static org.alfresco.store.SharedFileStoreController.FILE_URL;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.alfresco.store.data.model.FileRefResponse;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SharedFileStoreControllerTest
{
    /**
     * Shared by every test in the class and never cleared, so filesInStore compares counts before
     * and after rather than expecting zero.
     */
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
    void storesAFileOfFiveMegabytes() throws Exception
    {
        // Five megabytes filled from a Random seeded with 1, so the same bytes are sent on each
        // run.
        byte[] content = new byte[5 * 1024 * 1024];
        new Random(1).nextBytes(content);
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // A plain ByteArrayResource has no filename, and the override gives the part one so it is
        // sent as a file upload.
        form.add("file", new ByteArrayResource(content)
        {
            @Override
            public String getFilename()
            {
                return "document.bin";
            }
        });

        ResponseEntity<FileRefResponse> response = rest.postForEntity(FILE_URL, form, FileRefResponse.class);

        assertEquals(HttpStatus.CREATED, response.getStatusCode());
        String fileRef = response.getBody().getEntry().getFileRef();
        // Throws, and so fails the test, unless the ref is a valid UUID.
        UUID.fromString(fileRef);
        // The stored file is named by the ref and matches the upload byte for byte.
        assertArrayEquals(content, Files.readAllBytes(folder.resolve("store").resolve(fileRef)));
    }

    @Test
    void retrievesTheStoredBytesAsAnAttachment() throws Exception
    {
        String fileRef = storedFile("retrieved").getFileName().toString();

        ResponseEntity<byte[]> response = rest.getForEntity(FILE_URL + "/" + fileRef, byte[].class);

        assertEquals(HttpStatus.OK, response.getStatusCode());
        assertEquals(MediaType.APPLICATION_OCTET_STREAM, response.getHeaders().getContentType());
        // The attachment name is the fixed word "file", not the ref or the name of an uploaded
        // file.
        assertEquals("attachment; filename=file", response.getHeaders().getFirst("Content-Disposition"));
        assertArrayEquals("retrieved".getBytes(), response.getBody());
    }

    @Test
    void deletesTheFile() throws Exception
    {
        Path file = storedFile("deleted");

        ResponseEntity<Void> response = rest.exchange(FILE_URL + "/" + file.getFileName(), HttpMethod.DELETE, null, Void.class);

        assertEquals(HttpStatus.NO_CONTENT, response.getStatusCode());
        assertFalse(Files.exists(file));
    }

    @Test
    void invalidAndUnknownRefsAnswerWithTheErrorBody()
    {
        // GET and DELETE must give the same answers for malformed and unknown refs.
        for (HttpMethod method : new HttpMethod[] {HttpMethod.GET, HttpMethod.DELETE})
        {
            assertError(method, "not-a-uuid", 400, "not-a-uuid is not a valid fileRef");
            String unknown = UUID.randomUUID().toString();
            // A fresh random UUID is well formed but names no file, so the answer is 404 rather
            // than 400.
            assertError(method, unknown, 404, "FileRef " + unknown + " doesn't exist.");
        }
    }

    @Test
    void postWithoutTheFilePartIsABadRequest()
    {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // A part named anything but "file" counts as missing the required part.
        form.add("other", new ByteArrayResource(new byte[1]));

        assertEquals(HttpStatus.BAD_REQUEST, rest.postForEntity(FILE_URL, form, String.class).getStatusCode());
    }

    @Test
    void readyProbeStoresOnceAndLeavesNoFile() throws Exception
    {
        long filesBefore = filesInStore();

        // The first /ready call performs a store, and the count check shows it leaves no file
        // behind.
        assertTrue(rest.getForObject("/ready", String.class).matches("Ready Probe: Store \\d+ms"));
        assertEquals(filesBefore, filesInStore());
        // The second call does no store, so within one running context the probe stores only on
        // its first call.
        assertEquals("Success - No Store Opperation.", rest.getForObject("/ready", String.class));
    }

    @Test
    void liveProbeDoesNotStoreByDefault()
    {
        // Without the environment variable set, /live never stores.
        assertEquals("Success - No Store Opperation.", rest.getForObject("/live", String.class));
    }

    private Path storedFile(String content) throws Exception
    {
        // Writes straight into the store folder under a UUID name, the same form POST would
        // produce.
        return Files.write(folder.resolve("store").resolve(UUID.randomUUID().toString()), content.getBytes());
    }

    private long filesInStore() throws Exception
    {
        try (var files = Files.list(folder.resolve("store")))
        {
            return files.count();
        }
    }

    @SuppressWarnings("unchecked")
    private void assertError(HttpMethod method, String fileRef, int status, String summary)
    {
        ResponseEntity<Map> response = rest.exchange(FILE_URL + "/" + fileRef, method, null, Map.class);

        assertEquals(status, response.getStatusCodeValue());
        Map<String, Object> error = (Map<String, Object>) response.getBody().get("error");
        // The JSON number comes back as an Integer, which equals the boxed int, while errorKey
        // must be the same code as a string.
        assertEquals(status, error.get("statusCode"));
        assertEquals(Integer.toString(status), error.get("errorKey"));
        assertEquals(summary, error.get("briefSummary"));
    }
}
