// Stand-in for the host API's choice list of an options form (the host API is not served by any registry).
package com.cattura.share.processor.data_provider.forms;

import com.cattura.share.processor.data_provider.Element;

public class ElementList
{
    public enum MODE
    {
        SINGLE
    }

    private final String _label;
    private final MODE _mode;
    private final Element[] _elements;

    public ElementList(String label, MODE mode, Element... elements)
    {
        _label = label;
        _mode = mode;
        _elements = elements;
    }
}
