// Stand-in for the host API's file asset (the host API is not served by any registry).
package com.cattura.share.processor.data_provider.elements;

import com.cattura.share.processor.data_provider.Element;

import java.io.File;

public class Asset extends Element
{
    private final String _mimeType;

    /**
     * Relative to the root of the asset's media package.
     */
    protected String _path;

    public Asset(String mimeType, String path)
    {
        _mimeType = mimeType;
        _path = path;
    }

    public String getMimeType()
    {
        return _mimeType;
    }

    public String getPath()
    {
        return _path;
    }

    public File getFile()
    {
        return new File(_path);
    }
}
