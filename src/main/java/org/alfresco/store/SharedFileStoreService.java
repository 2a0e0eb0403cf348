/*
 * Keeps uploaded files on local disk under a configured root folder, naming each by a random UUID
 * and handing that UUID back as the file reference. init runs after injection and creates the root
 * folder, so it must finish before store, retrieve or delete are used. retrieve and delete first
 * check that the reference parses as a UUID, then build the path as root plus "/" plus reference.
 * Every failure surfaces as SharedFileStoreException carrying an HTTP status code.
 */
package org.alfresco.store;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import javax.annotation.PostConstruct;

import org.alfresco.store.data.model.FileRefEntity;
import org.alfresco.store.data.model.FileRefResponse;
import org.alfresco.store.exception.SharedFileStoreException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

@Component
public class SharedFileStoreService {

    /**
     * Root folder for all stored files; paths are built by appending "/" and the reference, so no
     * trailing slash is needed.
     */
    @Value("${fileStorePath}")
    private String fileStorePath;

    /**
     * Assigned in init rather than at declaration, so it is only set once init has run.
     */
    private static Log logger;

    @PostConstruct
    public void init() throws Exception {
        logger = LogFactory.getLog(SharedFileStoreService.class);

        //check if root folder exists
        File directory = new File(fileStorePath);

        if (!directory.exists()) {
            try {
                // Both a false result from mkdirs and any thrown exception end in the catch below,
                // which logs and rethrows one fatal message and so stops the bean from starting.
                if (!directory.mkdirs()) {
                    throw new Exception();
                }
            } catch (Exception e) {
                String message = "Fatal error. Could not create file store folder.";
                logger.error(message);
                throw new Exception(message);
            }
        }
    }


    /**
     * Gives 400 for a reference that is not a UUID, 404 when no such file exists, and 500 when the
     * file cannot be opened as a resource.
     */
    Resource retrieve(String fileRef) {
        validateFileRef(fileRef);

        String path = fileStorePath + "/" + fileRef;
        File file = new File(path);

        if (!file.exists()) {
            throw new SharedFileStoreException(HttpStatus.NOT_FOUND.value(), "FileRef " + fileRef + " doesn't exist.");
        }

        try {
            Resource resource = new UrlResource(file.toURI());

            if (resource.exists() || resource.isReadable()) {
                return resource;
            } else {
                throw new SharedFileStoreException(HttpStatus.INTERNAL_SERVER_ERROR.value(),
                        "Could not read the file: " + file.getPath());
            }
        } catch (MalformedURLException e) {
            throw new SharedFileStoreException(HttpStatus.INTERNAL_SERVER_ERROR.value(),
                    "The filename was malformed: " + file.getPath(),
                    e);
        }
    }

    FileRefResponse store(MultipartFile multipartFile) {
        // A fresh random UUID per upload means the copy below only overwrites an existing file if
        // two UUIDs collide.
        UUID fileRefId = UUID.randomUUID();

        File file = new File(fileStorePath + "/" + fileRefId);

        try (InputStream inputStream = multipartFile.getInputStream()) {
            Files.copy(inputStream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            String message = "IOException while storing file " + fileRefId;
            logger.error(message);
            logger.error(e);
            e.printStackTrace();
            // Any I/O failure during the copy is reported as 507 Insufficient Storage.
            throw new SharedFileStoreException(HttpStatus.INSUFFICIENT_STORAGE.value(),
                    "The execption message is " + e.getMessage() + " the cause is " + e.getCause(),
                    e);
        }

        FileRefEntity fileRef = new FileRefEntity();

        fileRef.setFileRef(fileRefId.toString());

        FileRefResponse fileRefResponse = new FileRefResponse();

        fileRefResponse.setEntry(fileRef);

        return fileRefResponse;
    }

    /**
     * A missing file throws 404, so false means the file existed but File.delete could not remove
     * it.
     */
    boolean delete(String fileRef) {
        validateFileRef(fileRef);

        String path = fileStorePath + "/" + fileRef;
        File file = new File(path);

        if (!file.exists()) {
            throw new SharedFileStoreException(HttpStatus.NOT_FOUND.value(), "FileRef " + fileRef + " doesn't exist.");
        }

        return file.delete();
    }

    private void validateFileRef(String fileRef) {
        try {
            // The parsed value is discarded; only whether parsing succeeds matters, and any
            // failure becomes a 400 naming the rejected text.
            UUID.fromString(fileRef);
        } catch (Exception e) {
            throw new SharedFileStoreException(HttpStatus.BAD_REQUEST.value(), fileRef + " is not a valid fileRef", e);
        }
    }

}
