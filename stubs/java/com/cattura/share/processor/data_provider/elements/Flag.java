// Stand-in for the host API's true/false element (the host API is not served by any registry).
package com.cattura.share.processor.data_provider.elements;

import com.cattura.share.processor.data_provider.Element;

public class Flag extends Element
{
    private final boolean _value;

    public Flag(boolean value)
    {
        _value = value;
    }
}
