// Stand-in for the host API's settings store (the host API is not served by any registry).
package cattura.utils.settings;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public interface Settings
{
    Optional<Boolean> getBoolean(String key);

    Optional<String> getString(String key);

    Optional<Integer> getInteger(String key);

    void set(String key, Object value);

    void unset(String key);

    /**
     * Keeps its values in the map it is given, so that the host can save that map back.
     */
    class Default implements Settings
    {
        private final Map<String, Object> _values;

        public Default()
        {
            this(new LinkedHashMap<>());
        }

        public Default(Map<String, Object> values)
        {
            _values = values;
        }

        private <T> Optional<T> get(String key, Class<T> type)
        {
            Object value = _values.get(key);
            return type.isInstance(value) ? Optional.of(type.cast(value)) : Optional.empty();
        }

        @Override
        public Optional<Boolean> getBoolean(String key)
        {
            return get(key, Boolean.class);
        }

        @Override
        public Optional<String> getString(String key)
        {
            return get(key, String.class);
        }

        @Override
        public Optional<Integer> getInteger(String key)
        {
            // Any stored number counts, as JSON gives every number as a double.
            return get(key, Number.class).map(Number::intValue);
        }

        @Override
        public void set(String key, Object value)
        {
            _values.put(key, value);
        }

        @Override
        public void unset(String key)
        {
            _values.remove(key);
        }
    }
}
