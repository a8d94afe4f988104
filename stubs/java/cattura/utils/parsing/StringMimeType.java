// Stand-in for the host API's text with a mime type (the host API is not served by any registry).
package cattura.utils.parsing;

public class StringMimeType
{
    private final String _mimeType;
    private final String _content;

    public StringMimeType(String mimeType, String content)
    {
        _mimeType = mimeType;
        _content = content;
    }

    public String getContent()
    {
        return _content;
    }
}
