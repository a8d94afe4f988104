// Stand-in for the host API's asset stored on a remote service (the host API is not served by any registry).
package com.cattura.share.processor.data_provider.elements;

import java.util.Date;

public class RemoteAsset extends Asset
{
    private String _remoteType;
    private String _entryID;
    private Date _creationDate;
    private String _userId;

    public RemoteAsset(String mimeType, String path)
    {
        super(mimeType, path);
    }

    public RemoteAsset(Asset asset)
    {
        this(asset.getMimeType(), asset.getPath());
        setID(asset.getID());
        setName(asset.getName());
    }

    public RemoteAsset setPath(String path)
    {
        _path = path;
        return this;
    }

    public RemoteAsset setRemoteType(String remoteType)
    {
        _remoteType = remoteType;
        return this;
    }

    public RemoteAsset setEntryID(String entryID)
    {
        _entryID = entryID;
        return this;
    }

    public RemoteAsset setCreationDate(Date creationDate)
    {
        _creationDate = creationDate;
        return this;
    }

    public RemoteAsset setUserId(String userId)
    {
        _userId = userId;
        return this;
    }
}
