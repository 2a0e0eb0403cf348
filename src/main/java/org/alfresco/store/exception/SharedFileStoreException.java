/*
 * Unchecked failure of a store operation that carries the HTTP status code the controller answers
 * with.
 */
package org.alfresco.store.exception;

public class SharedFileStoreException extends RuntimeException
{
    private final int statusCode;

    public SharedFileStoreException(int statusCode, String message)
    {
        super(message);
        this.statusCode = statusCode;
    }

    public SharedFileStoreException(int statusCode, String message, Throwable cause)
    {
        super(message, cause);
        this.statusCode = statusCode;
    }

    public int getStatusCode()
    {
        return statusCode;
    }
}
