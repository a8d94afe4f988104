/*
 * Backs SFTPFileSystem with the few java.nio operations that a copy to the server uses: making a
 * folder with mkdir, writing a file with put and checking existence with stat. The Session
 * overload of newFileSystem is the only way to get a file system. Each method that takes a path
 * casts the path's file system to SFTPFileSystem to reach its channel, then hands the path string
 * to JSch. SftpExceptions become IOExceptions, and a missing file becomes NoSuchFileException,
 * which Files.createDirectories needs to find the nearest existing parent. Each other operation
 * throws UnsupportedOperationException.
 */
package cattura.publishing.sftp.helpers;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.AccessMode;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemException;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.spi.FileSystemProvider;
import java.util.Map;
import java.util.Set;

/**
 * Opens a file system of remote paths over the SFTP channel of a connected JSch session. It
 * supports what a media package copy needs: creating folders, writing files and checking that a
 * path exists.
 */
public class SFTPFileSystemProvider extends FileSystemProvider
{
    public FileSystem newFileSystem(Session session) throws IOException
    {
        try
        {
            // A JSchException from openChannel or connect, or an SftpException from pwd, reaches
            // the caller as an IOException with it as cause.
            ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect();
            // pwd, read right after connecting, is the login folder that SFTPPath.toAbsolutePath
            // resolves relative paths against.
            return new SFTPFileSystem(this, channel, channel.pwd());
        }
        catch( JSchException | SftpException exception )
        {
            throw new IOException(exception);
        }
    }

    private static ChannelSftp getChannel(Path path)
    {
        // A path from another file system fails here with ClassCastException.
        return ((SFTPFileSystem) path.getFileSystem()).getChannel();
    }

    private static SftpATTRS stat(Path path) throws IOException
    {
        try
        {
            return getChannel(path).stat(path.toString());
        }
        catch( SftpException exception )
        {
            // Only SSH_FX_NO_SUCH_FILE becomes NoSuchFileException. Files.createDirectories walks
            // up a path's parents through checkAccess and stops at the first parent that does not
            // throw it, so any other failure ends that walk with its own error.
            throw exception.id == ChannelSftp.SSH_FX_NO_SUCH_FILE ? new NoSuchFileException(path.toString()) : new IOException(exception);
        }
    }

    @Override
    public String getScheme()
    {
        return "sftp";
    }

    @Override
    public void createDirectory(Path dir, FileAttribute<?>... attrs) throws IOException
    {
        try
        {
            // mkdir makes one level only, so it fails when the parent is missing as well as when
            // the path exists.
            getChannel(dir).mkdir(dir.toString());
        }
        catch( SftpException exception )
        {
            // An existing folder is no error; a missing parent gives NoSuchFileException.
            if( !stat(dir).isDir() )
            {
                // A file at the path is reported as a FileSystemException rather than taken as an
                // existing folder.
                throw new FileSystemException(dir.toString(), null, "Not a folder");
            }
        }
    }

    @Override
    public OutputStream newOutputStream(Path path, OpenOption... options) throws IOException
    {
        try
        {
            // The open options are not read: each call creates the file or replaces an existing
            // one, so publishing twice to the same place rewrites the files.
            return getChannel(path).put(path.toString(), ChannelSftp.OVERWRITE);
        }
        catch( SftpException exception )
        {
            throw new IOException(path.toString(), exception);
        }
    }

    @Override
    public void checkAccess(Path path, AccessMode... modes) throws IOException
    {
        // The modes are ignored: any path that stat finds passes, and a missing one throws
        // NoSuchFileException, which Files.exists and Files.createDirectories look for.
        stat(path);
    }

    @Override
    public FileSystem newFileSystem(URI uri, Map<String, ?> env)
    {
        // Only newFileSystem(Session) makes a file system; lookups by URI are not served.
        throw new UnsupportedOperationException();
    }

    @Override
    public FileSystem getFileSystem(URI uri)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Path getPath(URI uri)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public SeekableByteChannel newByteChannel(Path path, Set<? extends OpenOption> options, FileAttribute<?>... attrs)
    {
        // Without a byte channel, Files.newInputStream and Files.newByteChannel on these paths
        // throw, while Files.write still works because it goes through newOutputStream.
        throw new UnsupportedOperationException();
    }

    @Override
    public DirectoryStream<Path> newDirectoryStream(Path dir, DirectoryStream.Filter<? super Path> filter)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void delete(Path path)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(Path source, Path target, CopyOption... options)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void move(Path source, Path target, CopyOption... options)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isSameFile(Path path, Path path2)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isHidden(Path path)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public FileStore getFileStore(Path path)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public <V extends FileAttributeView> V getFileAttributeView(Path path, Class<V> type, LinkOption... options)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public <A extends BasicFileAttributes> A readAttributes(Path path, Class<A> type, LinkOption... options)
    {
        // Files.isDirectory and other attribute reads on these paths end in this exception, not in
        // false.
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, Object> readAttributes(Path path, String attributes, LinkOption... options)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setAttribute(Path path, String attribute, Object value, LinkOption... options)
    {
        throw new UnsupportedOperationException();
    }
}
