// Stand-in for the host API's text element (the host API is not served by any registry).
package com.cattura.share.processor.data_provider.elements;

import com.cattura.share.processor.data_provider.Element;

public class Primitive extends Element
{
    private final String _value;

    public Primitive(String value)
    {
        _value = value;
    }
}
