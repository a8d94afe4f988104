/*
 * Checks the SFTP plug-in end to end. Each test loads it through Host into its own temporary
 * folder, with system and user settings kept in plain maps, and then calls its form, verification
 * and service methods or publishes a two-file package. One SFTP server with user alice and
 * password secret is started for the whole class under a shared temporary folder. Tests publish to
 * different folders on it so their files do not mix. Results are checked through the output paths
 * that the publisher returns and through the files found under that folder's files directory.
 */
package cattura.publishing.sftp;

import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;
import com.cattura.integration.publisher.Publisher;
import com.cattura.integration.publisher.exceptions.PublishingCanceledException;
import com.cattura.integration.publisher.vos.AuthenticationResult;
import com.cattura.share.processor.data_provider.Element;
import com.cattura.share.processor.data_provider.elements.Asset;
import com.cattura.share.processor.data_provider.media_package.MediaPackage;
import com.google.gson.Gson;
import com.jcraft.jsch.Session;
import host.Host;
import host.SftpServer;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Loads the plug-in as the host does and publishes to the SFTP server stand-in on localhost.
 */
class SFTPPluginTest
{
    /**
     * Single quotes keep the JSON readable; config turns them into double quotes before the
     * plug-in sees it.
     */
    private static final String FULL = "{'url':'sftp://localhost/full','username':'alice','password':'secret','mode':'full'}";

    /**
     * Static, so JUnit makes it once for the class and the server and all tests share it, unlike
     * _dir, which is new for each test.
     */
    @TempDir
    static Path _serverDir;

    private static SshServer _server;

    @TempDir
    Path _dir;

    private final Map<String, Object> _systemSettings = new HashMap<>();

    private final Map<String, Object> _userSettings = new HashMap<>();

    @BeforeAll
    static void startServer() throws Exception
    {
        _server = SftpServer.start(_serverDir, "alice", "secret");
        // The server's host key goes into home/.ssh/known_hosts, and user.home is then pointed at
        // home, so that ~/.ssh/known_hosts for this JVM is that file.
        Path ssh = Files.createDirectories(_serverDir.resolve("home/.ssh"));
        Files.writeString(ssh.resolve("known_hosts"), SftpServer.getKnownHostsLine(_server));
        System.setProperty("user.home", ssh.getParent().toString());
    }

    @AfterAll
    static void stopServer() throws IOException
    {
        _server.stop();
    }

    private SFTPPlugin load() throws Exception
    {
        // Settings.Default keeps writes in the test's own maps, so a test can see what the plug-in
        // set or unset; the plugin folder is under _dir, so two loads within one test share its
        // files.
        return Host.load(_dir.resolve("plugin").toFile(), new Settings.Default(_systemSettings), new Settings.Default(_userSettings));
    }

    private static StringMimeType config(String json)
    {
        // Every single quote becomes a double quote, so a value here cannot hold an apostrophe.
        return new StringMimeType("application/json", json.replace('\'', '"'));
    }

    private Map<String, Element> publish(Publisher publisher) throws IOException
    {
        Path root = Files.createDirectories(_dir.resolve("pkg"));
        // The ID is "pkg" but the title is "My Talk", and the expected folders are named My_Talk,
        // so the upload folder is taken from the title with the space made safe, not from the ID.
        MediaPackage mediaPackage = new MediaPackage("pkg", "My Talk", root.toFile());
        for( String file : List.of("talk.mp4", "notes.txt") )
        {
            Files.writeString(root.resolve(file), "data of " + file);
            // Each output is keyed by its file name, and its asset path is relative to root; the
            // mime type follows the extension.
            mediaPackage.getOutputs().put(file, new MediaPackage.Output(new Asset(file.endsWith(".mp4") ? "video/mp4" : "text/plain", file)));
        }
        return publisher.process(mediaPackage);
    }

    private Map<String, String> publish(SFTPPlugin plugin, String json) throws IOException
    {
        // Reduces each returned output to its asset path, which for an upload is the sftp URL of
        // the remote file.
        return publish((Publisher) plugin.make(config(json))).entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> ((Asset) entry.getValue()).getPath()));
    }

    private static List<String> served(String folder) throws IOException
    {
        try( var files = Files.list(_serverDir.resolve("files").resolve(folder)) )
        {
            // Sorted so that assertions do not depend on the order in which the server's folder
            // lists its files.
            return files.map(file -> file.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    @Test
    void optionsFormOffersTheFieldsAndModes() throws Exception
    {
        String form = load().getOptions().get().getContent();
        // Gson reads into an order-keeping map, so this pins the order of the form's fields as
        // well as their names.
        assertEquals(List.of("url", "username", "password", "enable-dated-directory-structure", "mode"), List.copyOf(new Gson().fromJson(form, Map.class).keySet()));
        assertTrue(form.contains("\"full\"") && form.contains("\"media-only\"") && form.contains("\"media-only-root\""));
    }

    @Test
    void verifyNeedsUsernameAndUrlOrHost() throws Exception
    {
        SFTPPlugin plugin = load();
        // A url key counts even when null, a host may stand in for the url, a missing username
        // fails, and text that is not JSON gives false instead of throwing.
        assertTrue(plugin.verify(config("{'url':null,'username':'alice'}")));
        assertTrue(plugin.verify(config("{'host':'localhost','username':'alice'}")));
        assertFalse(plugin.verify(config("{'username':'alice'}")));
        assertFalse(plugin.verify(config("{'url':'sftp://localhost/'}")));
        assertFalse(plugin.verify(config("not json")));
    }

    @Test
    void makeGivesThePublisherOrTheInvalidProcessor() throws Exception
    {
        SFTPPlugin plugin = load();
        assertTrue(plugin.make(config(FULL)) instanceof SFTPPlugin.SFTPPublisher);
        // An invalid config still gives a processor; it fails only when it processes, with an
        // IllegalStateException whose message names the configured username.
        Exception invalid = assertThrows(IllegalStateException.class, () -> plugin.make(config("{'username':'alice'}")).process(null));
        assertTrue(invalid.getMessage().contains("alice"));
    }

    @Test
    void identityIsKeptAcrossLoadsAndRegenerated() throws Exception
    {
        SFTPPlugin plugin = load();
        String key = (String) Host.service(plugin, "getPublicKey");
        assertTrue(key.startsWith("ssh-rsa ") && Files.exists(_dir.resolve("plugin/identity/key")));
        // The key must be RSA with a 3072-bit modulus.
        assertEquals(3072, ((RSAPublicKey) PublicKeyEntry.parsePublicKeyEntry(key).resolvePublicKey(null, null, null)).getModulus().bitLength());
        assertEquals(key, Files.readString(_dir.resolve("plugin/identity/key.pub")));
        // A second load over the same plugin folder reads the saved key back instead of making a
        // new one.
        assertEquals(key, load().getPublicKey());
        String regenerated = (String) Host.service(plugin, "regenerateIdentity");
        assertNotEquals(key, regenerated);
        assertEquals(regenerated, Files.readString(_dir.resolve("plugin/identity/key.pub")));
    }

    @Test
    void migrateReturnsAndUnsetsTheSetLegacySettings() throws Exception
    {
        _systemSettings.put("mode", "media-only");
        // Stored as a double, as JSON gives numbers; the expected Map.of(..., "timeout-millis",
        // 5000) only matches if migrate returns an Integer.
        _systemSettings.put("timeout-millis", 5000.0);
        _systemSettings.put("other", "kept");
        assertEquals(Map.of("mode", "media-only", "timeout-millis", 5000), Host.service(load(), "settings.migrate"));
        // Only the migrated keys are unset; other stays in the system settings.
        assertEquals(Map.of("other", "kept"), _systemSettings);
    }

    @Test
    void fullModeUploadsFilesAndPackageJsonAgainAndAgain() throws Exception
    {
        SFTPPlugin plugin = load();
        // The first run creates the folders and files, and the second must then succeed over the
        // existing folders and replace the files.
        publish(plugin, FULL);
        Map<String, String> outputs = publish(plugin, FULL);
        // Each file keeps its name as key, and mediapackage.json gets the key "mediapackage:" plus
        // the folder name; each maps to the url plus folder and file.
        assertEquals(Map.of(
                "talk.mp4", "sftp://localhost/full/My_Talk/talk.mp4",
                "notes.txt", "sftp://localhost/full/My_Talk/notes.txt",
                "mediapackage:My_Talk", "sftp://localhost/full/My_Talk/mediapackage.json"), outputs);
        assertEquals(List.of("mediapackage.json", "notes.txt", "talk.mp4"), served("full/My_Talk"));
        assertEquals("data of talk.mp4", Files.readString(_serverDir.resolve("files/full/My_Talk/talk.mp4")));
    }

    @Test
    void mediaOnlyToAHostAndPathUploadsNoPackageJson() throws Exception
    {
        // host and path take the place of url, and media-only mode writes no mediapackage.json.
        publish(load(), "{'host':'localhost','path':'media','username':'alice','password':'secret','mode':'media-only'}");
        assertEquals(List.of("notes.txt", "talk.mp4"), served("media/My_Talk"));
    }

    @Test
    void theFormsKeysGiveADatedMediaOnlyRootUpload() throws Exception
    {
        SFTPPlugin plugin = load();
        // The config is built from the keys that the form offers, so this test follows any
        // renaming of the form's fields.
        Map<String, Object> values = Map.of("url", "sftp://localhost/dated", "username", "alice", "password", "secret", "mode", "media-only-root");
        Map<String, Object> config = new HashMap<>();
        // The only field without a value here is the dated-folder flag.
        for( Object key : new Gson().fromJson(plugin.getOptions().get().getContent(), Map.class).keySet() )
        {
            config.put((String) key, values.getOrDefault(key, true));
        }
        // Year, month and day become nested folders under dated, with month and day not
        // zero-padded, and media-only-root puts the files straight into the day's folder without a
        // package folder.
        String dated = "dated/" + new SimpleDateFormat("yyyy/M/d").format(new Date());
        assertEquals("sftp://localhost/" + dated + "/talk.mp4", publish(plugin, new Gson().toJson(config)).get("talk.mp4"));
        assertEquals(List.of("notes.txt", "talk.mp4"), served(dated));
    }

    @Test
    void theConfigsDatedFolderFlagWinsOverTheUserSetting() throws Exception
    {
        // The user setting asks for dated folders, but the config says false, so the files land
        // directly in plain.
        _userSettings.put("enable-dated-directory-structure", true);
        publish(load(), "{'url':'sftp://localhost/plain','username':'alice','password':'secret','mode':'media-only-root','enable-dated-directory-structure':false}");
        assertEquals(List.of("notes.txt", "talk.mp4"), served("plain"));
    }

    @Test
    void thePluginsOwnKeyLogsIn() throws Exception
    {
        SFTPPlugin plugin = load();
        // The config has no password, so the upload can only log in with the key that the plug-in
        // reports, written here to the server's authorized_keys.
        Files.writeString(_serverDir.resolve("authorized_keys"), plugin.getPublicKey());
        publish(plugin, "{'url':'sftp://localhost/bykey','username':'alice','mode':'media-only'}");
        assertEquals(List.of("notes.txt", "talk.mp4"), served("bykey/My_Talk"));
    }

    @Test
    void verifyCredentialsGivesSuccessOrTheReason() throws Exception
    {
        SFTPPlugin plugin = load();
        // verifyCredentials is reached as a host service on the publisher; a wrong password gives
        // a failed result that carries the SSH error text rather than an exception.
        assertTrue(((AuthenticationResult) Host.service(plugin.make(config(FULL)), "verifyCredentials")).isSuccess());
        AuthenticationResult wrong = (AuthenticationResult) Host.service(plugin.make(config(FULL.replace("secret", "wrong"))), "verifyCredentials");
        assertFalse(wrong.isSuccess());
        assertTrue(wrong.getMessage().contains("Auth fail"), wrong.getMessage());
    }

    @Test
    void aCancelDuringTheUploadEndsItUnwrappedAndDisconnects() throws Exception
    {
        Publisher publisher = (Publisher) load().make(config(FULL));
        Logger logger = Logger.getLogger(Publisher.class.getName());
        // The copier logs each file before copying it: the host cancels there.
        logger.setFilter(record ->
        {
            // getMessage is the raw pattern before its parameters are filled in, so the prefix
            // match works for every file.
            if( record.getMessage().startsWith("Copying") )
            {
                // Runs inside the log call itself, so the cancel is set before any file's bytes
                // are written.
                publisher.cancel();
            }
            return true;
        });
        try
        {
            // The cancel must reach the caller as PublishingCanceledException itself, not wrapped
            // in an IOException or another exception.
            assertThrows(PublishingCanceledException.class, () -> publish(publisher));
            // Reads the publisher's private session by reflection to check that the cancel also
            // disconnected it.
            Field session = SFTPPlugin.SFTPPublisher.class.getDeclaredField("_session");
            session.setAccessible(true);
            assertFalse(((Session) session.get(publisher)).isConnected());
        }
        finally
        {
            // The logger is shared by name across the JVM, so the filter is removed even when an
            // assertion fails; otherwise later publishes would cancel themselves.
            logger.setFilter(null);
        }
    }
}
