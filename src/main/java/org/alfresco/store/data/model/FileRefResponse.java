/*
 * JSON body of a successful store: {"entry":{"fileRef":"..."}}.
 */
package org.alfresco.store.data.model;

public class FileRefResponse
{
    private FileRefEntity entry;

    public FileRefEntity getEntry()
    {
        return entry;
    }

    public void setEntry(FileRefEntity entry)
    {
        this.entry = entry;
    }
}
