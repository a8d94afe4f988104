// Stand-in for the host API's media package: a recording's outputs under one root folder (the host API is not served by any registry).
package com.cattura.share.processor.data_provider.media_package;

import com.cattura.share.processor.data_provider.Element;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class MediaPackage
{
    private String _id;
    private final String _title;
    private final File _root;
    private final Map<String, Output> _outputs = new LinkedHashMap<>();

    public MediaPackage(String id, String title, File root)
    {
        _id = id;
        _title = title;
        _root = root;
    }

    public String getID()
    {
        return _id;
    }

    public void setID(String id)
    {
        _id = id;
    }

    public String getTitle()
    {
        return _title;
    }

    public Optional<File> getRoot()
    {
        return Optional.ofNullable(_root);
    }

    /**
     * The outputs in the order they were added.
     */
    public Map<String, Output> getOutputs()
    {
        return _outputs;
    }

    public static class Output
    {
        private final Element _element;

        public Output(Element element)
        {
            _element = element;
        }

        public Element getElement()
        {
            return _element;
        }
    }
}
