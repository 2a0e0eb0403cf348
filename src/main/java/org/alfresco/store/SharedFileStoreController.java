/*
 * Exposes the shared file store over HTTP: POST stores an uploaded file and returns its ref, GET
 * streams the file for a ref, and DELETE removes it, each by delegating to SharedFileStoreService.
 * The /ready and /live probes forward to one ProbeTestStore that is built on first use, whose
 * store commands call the same service, so probe checks use the real storage path.
 * SharedFileStoreException from any handler becomes a JSON error body with the exception's status
 * code, and missing request parameters become 400 responses.
 */
package org.alfresco.store;

import java.io.IOException;
import java.util.Random;

import javax.servlet.http.HttpServletResponse;

import org.alfresco.store.data.model.ErrorEntity;
import org.alfresco.store.data.model.ErrorResponse;
import org.alfresco.store.data.model.FileRefResponse;
import org.alfresco.store.exception.SharedFileStoreException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.TypeMismatchException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
public class SharedFileStoreController
{
    /**
     * Prefix for every file endpoint, so FILE_URL and FILE_REF_URL change with it.
     */
    static final String BASE_URL = "/alfresco/api/-default-/private/sfs/versions/1";

    static final String FILE_URL = BASE_URL + "/file";
    static final String FILE_REF_URL = BASE_URL + "/file/{fileRef}";

    /**
     * Static and set in the constructor; ProbeTestStore copies it when built, which is why the
     * probe store is made lazily.
     */
    static Log logger;

    private Random random = new Random();
    
    /**
     * Kept for the controller's lifetime so probe timings and counters build up across calls.
     */
    private ProbeTestStore probeTestStore = null;

    @Autowired
    private SharedFileStoreService sharedFileStoreService;

    public SharedFileStoreController()
    {
        logger = LogFactory.getLog(SharedFileStoreController.class);
        logger.info("--------------------------------------------------------------------------------------------------------------------------------------------------------------");
        logger.info("This image is only intended to be used with the Enterprise Content Repository which is covered by ");
        logger.info("https://legal.vendor.example/agreements and https://legal.vendor.example/terms-use");
        logger.info("");
        logger.info("License rights for this program may be obtained from Example Vendor Ltd. pursuant to a written agreement");
        logger.info("and any use of this program without such an agreement is prohibited.");
        logger.info("--------------------------------------------------------------------------------------------------------------------------------------------------------------");
    }

    @GetMapping("/ready") @ResponseBody
    public String ready()
    {
       return probe(false);
    }
    
    @GetMapping("/live") @ResponseBody
    public String live()
    {
       return probe(true);
    }
    
    private String probe(boolean isLiveProbe)
    {
        return getProbeTestStoreInternal().doStoreOrNothing(isLiveProbe);
    }
    
    private synchronized ProbeTestStore getProbeTestStoreInternal()
    {
        if(probeTestStore == null)
        {
            probeTestStore = getProbeTestStore();
        }
        
        return probeTestStore;
    }
    
    private ProbeTestStore getProbeTestStore()
    {
        // Defaults are 250 percent slowdown, a 585 second period between live stores and a 60
        // second hard limit, each of which an environment variable can override.
        return new ProbeTestStore(250,585,60)
        {
            @Override
            protected FileRefResponse executeStoreCommand(MultipartFile multipartFile)
            {
                return sharedFileStoreService.store(multipartFile);
            }
    
            @Override
            protected Resource executeRetrieveCommand(String fileRefId)
            {
                return sharedFileStoreService.retrieve(fileRefId);
            }

            @Override
            protected void executeDeleteCommand(String fileRefId)
            {
                sharedFileStoreService.delete(fileRefId);
            }
        };
    }
    
    @ExceptionHandler(TypeMismatchException.class)
    public void handleParamsTypeMismatch(HttpServletResponse response, TypeMismatchException e) throws IOException
    {
        sendError(response, HttpStatus.BAD_REQUEST.value(), "Request parameter " + e.getPropertyName() + " is of the wrong type");
    }

    /**
     * Answers 400 with a message that names the parameter, after logging it at debug level.
     */
    @ExceptionHandler(MissingServletRequestParameterException.class)
    public void handleMissingParams(HttpServletResponse response, MissingServletRequestParameterException e) throws IOException
    {
        sendError(response, HttpStatus.BAD_REQUEST.value(), "Request parameter " + e.getParameterName() + " is missing");
    }

    @ExceptionHandler(SharedFileStoreException.class)
    public ErrorResponse handelSharedFileStoreException(HttpServletResponse response, SharedFileStoreException e)
    {
        // The exception's status code becomes the HTTP status and also the error key and status in
        // the body.
        response.setStatus(e.getStatusCode());

        ErrorEntity error = new ErrorEntity();
        error.setErrorKey(Integer.toString(e.getStatusCode()));
        error.setStatusCode(e.getStatusCode());
        error.setBriefSummary(e.getMessage());
        // Only the top stack frame is returned, which is the place where the exception was
        // created.
        error.setStackTrace(e.getStackTrace()[0].toString());
        error.setDescriptionURL("https://docs.vendor.example/shared-file-store");
        // A random number that is returned to the caller but not written to any log in this
        // handler.
        error.setLogId(Long.toString(random.nextInt()));

        ErrorResponse errorResponse = new ErrorResponse();
        errorResponse.setError(error);

        return errorResponse;
    }

    private void sendError(HttpServletResponse response, int statusCode, String message) throws IOException
    {
        if (logger != null && logger.isDebugEnabled())
        {
            logger.debug(message);
        }
        // Goes through the servlet container's error handling instead of returning a body.
        response.sendError(statusCode, message);
    }

    @PostMapping(FILE_URL)
    @ResponseStatus(HttpStatus.CREATED)
    public FileRefResponse post(@RequestParam("file") MultipartFile multipartFile)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Post " + multipartFile.getName());
        }
        // The service's response is returned with 201 Created.
        return sharedFileStoreService.store(multipartFile);
    }

    @GetMapping(FILE_REF_URL)
    public ResponseEntity<Resource> get(@PathVariable("fileRef") String fileRef)
    {
        if(logger.isDebugEnabled())
        {
            logger.debug("Get  " + fileRef);
        }
        // Always sent as a binary attachment named file, whatever the stored content is.
        return ResponseEntity
                .ok()
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .header("Content-Disposition", "attachment; filename=file")
                .body(sharedFileStoreService.retrieve(fileRef));
    }

    @DeleteMapping(FILE_REF_URL)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void delete(@PathVariable("fileRef") String fileRef)
    {
        // The reply is 204 whether or not the delete succeeded; the result shows only in the log.
        if(sharedFileStoreService.delete(fileRef))
        {
            logger.info("Successfully deleted " + fileRef);
        }
        else
        {
            logger.warn("Failed to delete " + fileRef);
        }
    }
}
