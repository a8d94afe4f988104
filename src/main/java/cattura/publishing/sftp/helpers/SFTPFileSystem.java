/*
 * Presents one connected JSch SFTP channel as a java.nio file system, so that code written against
 * Files and Path can create folders and write files on the server. The provider builds it from the
 * channel and the channel's working folder. Every SFTPPath holds a reference to it, and the
 * provider gets the channel back through getChannel whenever it acts on a path. All of its paths
 * share that one channel, which lasts until close disconnects it, and isOpen follows the channel's
 * connection.
 */
package cattura.publishing.sftp.helpers;

import com.google.common.collect.ImmutableList;
import com.jcraft.jsch.ChannelSftp;

import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.WatchService;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.spi.FileSystemProvider;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The remote files of one SFTP channel. Closing it closes the channel.
 */
public class SFTPFileSystem extends FileSystem
{
    private final SFTPFileSystemProvider _provider;
    private final ChannelSftp _channel;
    private final SFTPPath _home;

    SFTPFileSystem(SFTPFileSystemProvider provider, ChannelSftp channel, String home)
    {
        _provider = provider;
        _channel = channel;
        // Built through SFTPPath, so the home string gets the same slash clean-up as every other
        // path.
        _home = new SFTPPath(this, home);
    }

    ChannelSftp getChannel()
    {
        return _channel;
    }

    /**
     * The login folder, which relative paths resolve against.
     */
    SFTPPath getHome()
    {
        return _home;
    }

    @Override
    public FileSystemProvider provider()
    {
        return _provider;
    }

    @Override
    public void close()
    {
        // Only the channel is disconnected; the JSch session that opened it is left as it is.
        _channel.disconnect();
    }

    @Override
    public boolean isOpen()
    {
        return _channel.isConnected();
    }

    @Override
    public boolean isReadOnly()
    {
        // Writable, as the provider's createDirectory and newOutputStream change the server.
        return false;
    }

    @Override
    public String getSeparator()
    {
        return "/";
    }

    @Override
    public Iterable<Path> getRootDirectories()
    {
        // A single root, "/".
        return ImmutableList.of(getPath("/"));
    }

    /**
     * Joins the non-empty parts with "/".
     */
    @Override
    public Path getPath(String first, String... more)
    {
        // Empty parts are dropped before joining so they add no slashes: getPath("media", "",
        // "My_Talk") gives "media/My_Talk", and getPath("/", "a") joins to "//a", which SFTPPath
        // cuts to "/a".
        return new SFTPPath(this, Stream.concat(Stream.of(first), Arrays.stream(more))
                .filter(part -> !part.isEmpty())
                .collect(Collectors.joining("/")));
    }

    @Override
    public Iterable<FileStore> getFileStores()
    {
        // Files calls that need file stores end in this exception.
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<String> supportedFileAttributeViews()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public PathMatcher getPathMatcher(String syntaxAndPattern)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public UserPrincipalLookupService getUserPrincipalLookupService()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public WatchService newWatchService()
    {
        throw new UnsupportedOperationException();
    }
}
