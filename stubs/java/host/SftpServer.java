// Stand-in for the SFTP server that the plug-in publishes to: Apache MINA SSHD's SFTP server on localhost port 22.
package host;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Collections;

/**
 * Serves dir/files to one user, who logs in by password or by a key listed in dir/authorized_keys.
 * The host key is kept in dir/host.key, so that it stays the same between starts.
 */
public final class SftpServer
{
    private SftpServer()
    {
    }

    public static SshServer start(Path dir, String user, String password) throws IOException
    {
        Path files = Files.createDirectories(dir.resolve("files"));
        AuthorizedKeysAuthenticator keys = new AuthorizedKeysAuthenticator(dir.resolve("authorized_keys"));
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("localhost");
        server.setPort(22);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("host.key")));
        server.setPasswordAuthenticator((name, given, session) -> user.equals(name) && password.equals(given));
        server.setPublickeyAuthenticator((name, key, session) -> user.equals(name) && keys.authenticate(name, key, session));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(files));
        server.start();
        return server;
    }

    /**
     * The known_hosts line that trusts the server's host key.
     */
    public static String getKnownHostsLine(SshServer server) throws IOException, GeneralSecurityException
    {
        return "localhost " + PublicKeyEntry.toString(server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
    }

    /**
     * SftpServer dir user password: serves until it is stopped, after printing its known_hosts line.
     */
    public static void main(String[] args) throws Exception
    {
        SshServer server = start(Paths.get(args[0]), args[1], args[2]);
        System.out.println(getKnownHostsLine(server));
        Thread.currentThread().join();
    }
}
