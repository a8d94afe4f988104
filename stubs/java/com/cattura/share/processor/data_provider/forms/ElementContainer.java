// Stand-in for the host API's labelled element of an options form (the host API is not served by any registry).
package com.cattura.share.processor.data_provider.forms;

import com.cattura.share.processor.data_provider.Element;

public class ElementContainer
{
    private final String _label;
    private final Element _element;

    public ElementContainer(String label, Element element)
    {
        _label = label;
        _element = element;
    }
}
