/*
 * The details of a failed request that the controller fills from a SharedFileStoreException.
 */
package org.alfresco.store.data.model;

/**
 * Mutable bean with no checks; fields left unset stay null, and statusCode stays 0.
 */
public class ErrorEntity
{
    /**
     * The controller test expects the status code as text here, for example "404" beside a numeric
     * statusCode of 404.
     */
    private String errorKey;
    private int statusCode;
    /**
     * Holds the exception message the client sees, for example "not-a-uuid is not a valid fileRef"
     * for a malformed ref.
     */
    private String briefSummary;
    private String stackTrace;
    /**
     * Nothing shown here requires this, stackTrace or logId to be set, so clients must allow for
     * them being absent.
     */
    private String descriptionURL;
    private String logId;

    public String getErrorKey()
    {
        return errorKey;
    }

    public void setErrorKey(String errorKey)
    {
        this.errorKey = errorKey;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public void setStatusCode(int statusCode)
    {
        this.statusCode = statusCode;
    }

    public String getBriefSummary()
    {
        return briefSummary;
    }

    public void setBriefSummary(String briefSummary)
    {
        this.briefSummary = briefSummary;
    }

    public String getStackTrace()
    {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace)
    {
        this.stackTrace = stackTrace;
    }

    public String getDescriptionURL()
    {
        return descriptionURL;
    }

    public void setDescriptionURL(String descriptionURL)
    {
        this.descriptionURL = descriptionURL;
    }

    public String getLogId()
    {
        return logId;
    }

    public void setLogId(String logId)
    {
        this.logId = logId;
    }
}
