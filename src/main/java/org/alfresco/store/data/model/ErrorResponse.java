/*
 * JSON body of a failed request: {"error":{...}}.
 */
package org.alfresco.store.data.model;

public class ErrorResponse
{
    private ErrorEntity error;

    public ErrorEntity getError()
    {
        return error;
    }

    public void setError(ErrorEntity error)
    {
        this.error = error;
    }
}
