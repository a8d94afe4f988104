// Stand-in for the host API's text field of an options form (the host API is not served by any registry).
package com.cattura.share.processor.data_provider.forms;

public class TextElement
{
    public enum FORMAT
    {
        TEXT
    }

    private final String _label;
    private final String _value;
    private final FORMAT _format;

    public TextElement(String label, String value, FORMAT format)
    {
        _label = label;
        _value = value;
        _format = format;
    }
}
