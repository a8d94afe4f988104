// Stand-in for the host API's JSON parser (the host API is not served by any registry).
package cattura.utils.parsing;

import com.google.gson.Gson;

public interface JSON
{
    <T> Result<T> parse(String text, Class<T> type);

    /**
     * A parsed value, or the error that parsing gave.
     */
    class Result<T>
    {
        private final T _val;
        private final RuntimeException _error;

        Result(T val, RuntimeException error)
        {
            _val = val;
            _error = error;
        }

        public T getVal()
        {
            return _val;
        }

        public T getOrRethrow()
        {
            if( _error != null )
            {
                throw _error;
            }
            return _val;
        }
    }

    class Default implements JSON
    {
        private final Gson _gson = new Gson();

        @Override
        public <T> Result<T> parse(String text, Class<T> type)
        {
            try
            {
                return new Result<>(_gson.fromJson(text, type), null);
            }
            catch( RuntimeException exception )
            {
                return new Result<>(null, exception);
            }
        }
    }
}
