/*
 * Represents a remote path as one normalized string, so that Files helpers can build, split and
 * join paths on the SFTP file system. The constructor collapses the slashes. getNames splits the
 * string again on each call, and the name methods work from it or from the string directly.
 * resolve, relativize and toAbsolutePath give Files.createDirectories what it needs to walk
 * between a folder and its parents, and relative paths are completed from the file system's home.
 * Two paths are equal only with the same file system instance and the same string, and several
 * Path operations throw UnsupportedOperationException.
 */
package cattura.publishing.sftp.helpers;

import java.net.URI;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Arrays;

/**
 * A "/" separated remote path. A relative path resolves against the login folder.
 */
public class SFTPPath implements Path
{
    private final SFTPFileSystem _fileSystem;
    private final String _path;

    SFTPPath(SFTPFileSystem fileSystem, String path)
    {
        _fileSystem = fileSystem;
        // Repeated slashes count as one, and a trailing slash is dropped, but not the root's.
        String single = path.replaceAll("/+", "/");
        // For example "a//b/" becomes "a/b", "//" becomes "/", and "" stays "", the empty path.
        _path = single.length() > 1 && single.endsWith("/") ? single.substring(0, single.length() - 1) : single;
    }

    private String[] getNames()
    {
        // The leading slash is cut first so that split gives no empty first name: "/home/user"
        // gives [home, user], and both "/" and "" give no names.
        String names = isAbsolute() ? _path.substring(1) : _path;
        return names.isEmpty() ? new String[0] : names.split("/");
    }

    @Override
    public SFTPFileSystem getFileSystem()
    {
        return _fileSystem;
    }

    @Override
    public boolean isAbsolute()
    {
        return _path.startsWith("/");
    }

    @Override
    public Path getRoot()
    {
        return isAbsolute() ? new SFTPPath(_fileSystem, "/") : null;
    }

    @Override
    public Path getFileName()
    {
        String[] names = getNames();
        // The last name as a relative path: "/a/b" gives "b"; the root and the empty path give
        // null.
        return names.length == 0 ? null : new SFTPPath(_fileSystem, names[names.length - 1]);
    }

    @Override
    public Path getParent()
    {
        int slash = _path.lastIndexOf('/');
        // No parent for the root, the empty path or a single relative name such as "a".
        if( getNames().length == 0 || slash < 0 )
        {
            return null;
        }
        // A name just under the root, such as "/a", has the root as parent; "a/b" has "a".
        return new SFTPPath(_fileSystem, slash == 0 ? "/" : _path.substring(0, slash));
    }

    @Override
    public int getNameCount()
    {
        return getNames().length;
    }

    @Override
    public Path getName(int index)
    {
        // Names are relative; an index outside 0 to getNameCount() - 1 throws
        // ArrayIndexOutOfBoundsException from the array.
        return new SFTPPath(_fileSystem, getNames()[index]);
    }

    @Override
    public Path subpath(int beginIndex, int endIndex)
    {
        // "/a/b/c" with 1 and 3 gives the relative path "b/c".
        return new SFTPPath(_fileSystem, String.join("/", Arrays.copyOfRange(getNames(), beginIndex, endIndex)));
    }

    @Override
    public Path resolve(Path other)
    {
        // The empty path adds no prefix, so other comes back as given.
        if( other.isAbsolute() || _path.isEmpty() )
        {
            return other;
        }
        // Joins through toString, so other may come from any file system; "/" resolving "y" gives
        // "//y", which the constructor cuts to "/y".
        return new SFTPPath(_fileSystem, _path + "/" + other);
    }

    /**
     * Only for a path that lies under this one.
     */
    @Override
    public Path relativize(Path other)
    {
        // Only the root already ends in "/", so "/" relativizes "/home/a" to "home/a", and "/home"
        // relativizes "/home/a/b" to "a/b"; "/home" itself and "/homes" are refused.
        String prefix = _path.endsWith("/") ? _path : _path + "/";
        if( !other.toString().startsWith(prefix) )
        {
            throw new IllegalArgumentException(other + " is not under " + this);
        }
        return new SFTPPath(_fileSystem, other.toString().substring(prefix.length()));
    }

    @Override
    public Path toAbsolutePath()
    {
        // With home "/srv", "full/My_Talk" becomes "/srv/full/My_Talk".
        return isAbsolute() ? this : _fileSystem.getHome().resolve(this);
    }

    @Override
    public boolean startsWith(Path other)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean endsWith(Path other)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Path normalize()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public URI toUri()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Path toRealPath(LinkOption... options)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public WatchKey register(WatchService watcher, WatchEvent.Kind<?>[] events, WatchEvent.Modifier... modifiers)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int compareTo(Path other)
    {
        // Orders by the raw strings, whatever file system other belongs to.
        return _path.compareTo(other.toString());
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof SFTPPath && ((SFTPPath) other)._fileSystem == _fileSystem && ((SFTPPath) other)._path.equals(_path);
    }

    @Override
    public int hashCode()
    {
        // Equal paths have equal strings, so hashing the string alone keeps hashCode consistent
        // with equals.
        return _path.hashCode();
    }

    @Override
    public String toString()
    {
        return _path;
    }
}
