// Stand-in for the host API's search of a media package's outputs (the host API is not served by any registry).
package com.cattura.integration.publisher.helpers.mediapackage;

import com.cattura.share.processor.data_provider.elements.Asset;
import com.cattura.share.processor.data_provider.media_package.MediaPackage;

import java.util.Optional;

public class MediaPackageOutputFinder
{
    private final MediaPackage _mediaPackage;

    public MediaPackageOutputFinder(MediaPackage mediaPackage)
    {
        _mediaPackage = mediaPackage;
    }

    /**
     * The first asset output whose mime type is a video type.
     */
    public Optional<Asset> getPrimaryVideo()
    {
        return _mediaPackage.getOutputs().values().stream()
                .map(MediaPackage.Output::getElement)
                .filter(element -> element instanceof Asset && ((Asset) element).getMimeType().startsWith("video/"))
                .map(element -> (Asset) element)
                .findFirst();
    }
}
