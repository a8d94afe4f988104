// Stand-in for the host API's copier of a media package's files into a java.nio file system (the host API is not served by any registry).
package com.cattura.integration.publisher.helpers.mediapackage;

import com.cattura.share.processor.data_provider.elements.Asset;
import com.cattura.share.processor.data_provider.media_package.MediaPackage;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Copies the file of each asset output into a folder and gives a package of the copies, rooted at
 * that folder.
 */
public abstract class MediaPackageCopier implements Callable<MediaPackage>
{
    protected final MediaPackage _input;
    protected final Path _folder;
    private final Logger _logger;
    private final Consumer<Progress> _progress;

    protected MediaPackageCopier(MediaPackage input, Path folder, Logger logger, Consumer<Progress> progress)
    {
        _input = input;
        _folder = folder;
        _logger = logger;
        _progress = progress;
    }

    /**
     * Where the asset's file goes, relative to the folder.
     */
    protected String getTarget(Asset asset)
    {
        return asset.getPath();
    }

    @Override
    public MediaPackage call() throws IOException
    {
        MediaPackage output = new MediaPackage(_input.getID(), _input.getTitle(), new File(_folder.toString()));
        for( Map.Entry<String, MediaPackage.Output> entry : _input.getOutputs().entrySet() )
        {
            if( entry.getValue().getElement() instanceof Asset )
            {
                Asset asset = (Asset) entry.getValue().getElement();
                String target = getTarget(asset);
                copy(new File(_input.getRoot().get(), asset.getPath()), _folder.resolve(target));
                output.getOutputs().put(entry.getKey(), new MediaPackage.Output(new Asset(asset.getMimeType(), target)));
            }
        }
        return output;
    }

    private void copy(File source, Path target) throws IOException
    {
        _logger.log(Level.INFO, "Copying {0} to {1}", new Object[]{ source, target });
        Files.createDirectories(target.toAbsolutePath().getParent());
        byte[] buffer = new byte[8192];
        long written = 0;
        try( InputStream in = Files.newInputStream(source.toPath()); OutputStream out = Files.newOutputStream(target) )
        {
            for( int read; (read = in.read(buffer)) > 0; )
            {
                out.write(buffer, 0, read);
                written += read;
                _progress.accept(new Progress(target.toString(), written));
            }
        }
    }

    /**
     * Copies the files to path/package ID/asset path.
     */
    public static class MediaOnly extends MediaPackageCopier
    {
        public MediaOnly(MediaPackage input, FileSystem fs, String path, Logger logger, Consumer<Progress> progress)
        {
            super(input, fs.getPath(path, input.getID()), logger, progress);
        }
    }

    /**
     * Copies the files as MediaOnly does, then writes the package's ID, title and outputs to
     * mediapackage.json beside them.
     */
    public static class Full extends MediaOnly
    {
        public Full(MediaPackage input, FileSystem fs, String path, Logger logger, Consumer<Progress> progress)
        {
            super(input, fs, path, logger, progress);
        }

        @Override
        public MediaPackage call() throws IOException
        {
            MediaPackage output = super.call();
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", _input.getID());
            json.put("title", _input.getTitle());
            json.put("outputs", _input.getOutputs());
            Files.write(_folder.resolve("mediapackage.json"), new Gson().toJson(json).getBytes(StandardCharsets.UTF_8));
            return output;
        }
    }

    /**
     * Copies each file to path/file name.
     */
    public static class MediaOnlyToRoot extends MediaPackageCopier
    {
        public MediaOnlyToRoot(MediaPackage input, FileSystem fs, String path, Logger logger, Consumer<Progress> progress)
        {
            super(input, fs.getPath(path), logger, progress);
        }

        @Override
        protected String getTarget(Asset asset)
        {
            return asset.getFile().getName();
        }
    }

    public static class Progress
    {
        private final String _file;
        private final long _bytesWritten;

        public Progress(String file, long bytesWritten)
        {
            _file = file;
            _bytesWritten = bytesWritten;
        }

        public String getFile()
        {
            return _file;
        }

        public long getBytesWritten()
        {
            return _bytesWritten;
        }
    }
}
