// Stand-in for the host API's copy of a media package (the host API is not served by any registry).
package com.cattura.integration.publisher.vos;

import com.cattura.share.processor.data_provider.media_package.MediaPackage;

/**
 * Same ID, title, root and outputs as the package it copies; setting its ID changes the copy alone.
 */
public class SimpleMediaPackage extends MediaPackage
{
    public SimpleMediaPackage(MediaPackage mediaPackage)
    {
        super(mediaPackage.getID(), mediaPackage.getTitle(), mediaPackage.getRoot().orElse(null));
        getOutputs().putAll(mediaPackage.getOutputs());
    }
}
