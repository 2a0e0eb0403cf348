/*
 * The ref of a stored file, which is also its file name in the store.
 */
package org.alfresco.store.data.model;

public class FileRefEntity
{
    private String fileRef;

    public String getFileRef()
    {
        return fileRef;
    }

    public void setFileRef(String fileRef)
    {
        this.fileRef = fileRef;
    }
}
