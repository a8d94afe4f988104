// Stand-in for the host API's serialiser of options forms (the host API is not served by any registry).
package com.cattura.share.processor.data_provider.parsing;

import cattura.utils.parsing.StringMimeType;
import com.google.gson.Gson;

import java.util.Map;
import java.util.Optional;

public interface ConfigSerializer
{
    Optional<StringMimeType> mapToString(Map<String, ?> map);

    /**
     * Writes the map as JSON, each element as an object of its fields.
     */
    class Default implements ConfigSerializer
    {
        private final Gson _gson = new Gson();

        @Override
        public Optional<StringMimeType> mapToString(Map<String, ?> map)
        {
            return Optional.of(new StringMimeType("application/json", _gson.toJson(map)));
        }
    }
}
