// Stand-in for the host API's signal that the host canceled a publish (the host API is not served by any registry).
package com.cattura.integration.publisher.exceptions;

public class PublishingCanceledException extends RuntimeException
{
    public PublishingCanceledException(String message)
    {
        super(message);
    }
}
