// Stand-in for the host API's string helpers (the host API is not served by any registry).
package cattura.utils.string;

public final class StringUtilities
{
    private StringUtilities()
    {
    }

    /**
     * Keeps ASCII letters, digits, '-' and '_', and turns each run of other characters into one '_'.
     */
    public static String createSafeID(String text)
    {
        return text.replaceAll("[^A-Za-z0-9_-]+", "_");
    }
}
