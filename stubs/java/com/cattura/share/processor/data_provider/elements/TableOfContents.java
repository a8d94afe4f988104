// Stand-in for the host API's table of contents element (the host API is not served by any registry).
package com.cattura.share.processor.data_provider.elements;

import com.cattura.share.processor.data_provider.Element;

public class TableOfContents extends Element
{
}
