// Stand-in for the host API's result of a credentials check (the host API is not served by any registry).
package com.cattura.integration.publisher.vos;

public class AuthenticationResult
{
    private final boolean _success;
    private final String _message;

    private AuthenticationResult(boolean success, String message)
    {
        _success = success;
        _message = message;
    }

    public static AuthenticationResult success()
    {
        return new AuthenticationResult(true, "Authenticated");
    }

    public static AuthenticationResult fromException(Exception exception)
    {
        return new AuthenticationResult(false, exception.getMessage());
    }

    public boolean isSuccess()
    {
        return _success;
    }

    public String getMessage()
    {
        return _message;
    }
}
