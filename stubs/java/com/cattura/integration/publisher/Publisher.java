// Stand-in for the host API's base of publishing processors (the host API is not served by any registry).
package com.cattura.integration.publisher;

import com.cattura.integration.publisher.exceptions.PublishingCanceledException;
import com.cattura.share.processor.Processor;
import com.cattura.share.processor.data_provider.Element;
import com.cattura.share.processor.data_provider.media_package.MediaPackage;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

public abstract class Publisher implements Processor
{
    protected static final Logger LOGGER = Logger.getLogger(Publisher.class.getName());

    private final String _name;
    private final State _state = new State();
    private final Map<String, Element> _outputs = new LinkedHashMap<>();
    private MediaPackage _input;
    private volatile boolean _canceled;

    public Publisher(String name)
    {
        _name = name;
    }

    protected abstract void upload();

    /**
     * Uploads the package and gives the outputs that this run registered.
     */
    @Override
    public Map<String, Element> process(MediaPackage input)
    {
        _input = input;
        _outputs.clear();
        upload();
        return new LinkedHashMap<>(_outputs);
    }

    public MediaPackage getInputMediaPackage()
    {
        return _input;
    }

    public State getState()
    {
        return _state;
    }

    /**
     * Called as a file's bytes are written; ends the run once the host has canceled it.
     */
    protected void updateProgress(String file, long bytes)
    {
        if( _canceled )
        {
            throw new PublishingCanceledException(_name + " canceled while uploading " + file);
        }
    }

    protected void registerOutput(String key, Element element)
    {
        _outputs.put(key, element);
    }

    public void cancel()
    {
        _canceled = true;
    }

    /**
     * What the publisher is doing, as the host shows it.
     */
    public static class State
    {
        private volatile String _message;

        public void setMessage(String message)
        {
            _message = message;
        }
    }
}
