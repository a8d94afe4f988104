// Stand-in for the host API's processor and processor factory (the host API is not served by any registry).
package com.cattura.share.processor;

import cattura.utils.parsing.StringMimeType;
import com.cattura.share.processor.data_provider.Element;
import com.cattura.share.processor.data_provider.media_package.MediaPackage;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.Map;

public interface Processor
{
    enum TYPE
    {
        INTEGRATION
    }

    /**
     * Runs on a media package and gives the outputs that the run registered.
     */
    Map<String, Element> process(MediaPackage input);

    interface Inject
    {
        @Retention(RetentionPolicy.RUNTIME)
        @interface Logger
        {
        }
    }

    interface Factory
    {
        String getID();

        String getName();

        String getDescription();

        TYPE getType();

        List<Element.TYPE> getInputInterests();

        List<Element.TYPE> getOutputInterests();

        void onLoad(File directory);

        boolean verify(StringMimeType config);

        Processor make(StringMimeType config, String... processIDs);

        ListenableFuture<StringMimeType> getOptions(StringMimeType... inputs);

        /**
         * An earlier ID of the factory.
         */
        @Retention(RetentionPolicy.RUNTIME)
        @interface AlsoKnownAs
        {
            String value();
        }

        /**
         * A method that the host offers as a named service.
         */
        @Retention(RetentionPolicy.RUNTIME)
        @interface Service
        {
            String name();

            String description() default "";
        }

        interface Inject
        {
            @Retention(RetentionPolicy.RUNTIME)
            @interface SystemSettings
            {
            }

            @Retention(RetentionPolicy.RUNTIME)
            @interface UserSettings
            {
            }
        }

        enum Option
        {
            INVALID;

            /**
             * Gives a processor that refuses to run on the rejected config.
             */
            public Processor make(StringMimeType config, String... processIDs)
            {
                return input ->
                {
                    throw new IllegalStateException("Invalid config: " + config.getContent());
                };
            }
        }
    }
}
