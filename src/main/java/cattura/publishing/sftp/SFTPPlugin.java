/*
 * Turns a JSON configuration into a publisher that uploads a captured media package to a server
 * over SFTP, and reports each uploaded file as a remote asset for other processors. verify checks
 * the configuration, make parses it into an SFTPConfig, and SFTPPublisher.upload opens a JSch
 * session through createSession, copies the package with a MediaPackageCopier chosen by mode, then
 * registers one RemoteAsset per uploaded Asset. onLoad must run first: it stores the plugin
 * directory that every key-file path is built from, and it creates an RSA identity there the first
 * time. The publisher is an inner class, so it shares the enclosing factory's user settings and
 * session-creation code.
 */
package cattura.publishing.sftp;

import cattura.publishing.sftp.helpers.SFTPFileSystemProvider;
import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;
import cattura.utils.string.StringUtilities;

import com.cattura.integration.publisher.Publisher;
import com.cattura.integration.publisher.exceptions.PublishingCanceledException;
import com.cattura.integration.publisher.helpers.mediapackage.MediaPackageCopier;
import com.cattura.integration.publisher.helpers.mediapackage.MediaPackageOutputFinder;
import com.cattura.integration.publisher.vos.AuthenticationResult;
import com.cattura.integration.publisher.vos.SimpleMediaPackage;
import com.cattura.share.processor.Processor;
import com.cattura.share.processor.data_provider.Element;
import com.cattura.share.processor.data_provider.elements.Asset;
import com.cattura.share.processor.data_provider.elements.Flag;
import com.cattura.share.processor.data_provider.elements.Primitive;
import com.cattura.share.processor.data_provider.elements.RemoteAsset;
import com.cattura.share.processor.data_provider.elements.TableOfContents;
import com.cattura.share.processor.data_provider.forms.ElementContainer;
import com.cattura.share.processor.data_provider.forms.ElementList;
import com.cattura.share.processor.data_provider.forms.TextElement;
import com.cattura.share.processor.data_provider.media_package.MediaPackage;
import com.cattura.share.processor.data_provider.parsing.ConfigSerializer;
import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.xeoh.plugins.base.annotations.PluginImplementation;

@Processor.Factory.AlsoKnownAs("com.cattura.sftp_plugin.SFTPPlugin")
@PluginImplementation
public class SFTPPlugin implements Processor.Factory
{
    /**
     * Fully qualified class name, used as the logger name, the factory ID and the name passed to
     * each Publisher.
     */
    public static final String NAME = SFTPPlugin.class.getName();

    private static final Logger LOGGER = Logger.getLogger(SFTPPlugin.NAME);

    /**
     * Set as the remote type on every RemoteAsset that upload registers.
     */
    private static final String REMOTE_ASSET_TYPE = "sftp";

    /**
     * Year, month and day joined with the remote separator "/", with month and day unpadded.
     */
    private static final DateTimeFormatter DATE_PATH_FORMAT = DateTimeFormatter.ofPattern("yyyy/M/d");

    /**
     * Settings for the identity that generateIdentity writes: a 3072-bit RSA pair stored as "key"
     * and "key.pub". The same passphrase constant is used when createSession loads the private
     * key, so writing and reading must keep using the same value.
     */
    private static final int KEY_TYPE = KeyPair.RSA;
    private static final int KEY_SIZE = 3072;
    private static final String KEY_FILENAME = "key";
    private static final String KEY_PASSPHRASE = "";
    private static final String KEY_COMMENT = "Sample Recorder SFTP Plugin";
    private static final String SSH_DIR = ".ssh";
    private static final String KNOWN_HOSTS = "known_hosts";

    /**
     * Only files in ~/.ssh with exactly these names are added as identities by createSession.
     * Every other file there is ignored, except known_hosts.
     */
    private static final List<String> KEY_FILES = ImmutableList.of("id_rsa", "id_dsa");

    /**
     * A collection of static string constants defining setting names.
     */
    private static final class SettingNames
    {
        /**
         * Whether or not to enable a dated directory structure.
         */
        public static final String ENABLE_DATED_DIRECTORY_STRUCTURE = "enable-dated-directory-structure";

        /**
         * The mode to be used for copying files.
         */
        public static final String MODE = "mode";

        /**
         * The SFTP session timeout in milliseconds.
         */
        public static final String TIMEOUT_MILLIS = "timeout-millis";
    }

    /**
     * A collection of values that may be assigned to the {@link SettingNames#MODE}
     */
    private static final class SettingValues
    {
        public static final String MODE_FULL = "full";

        public static final String MODE_MEDIA_ONLY = "media-only";

        public static final String MODE_MEDIA_ONLY_ROOT = "media-only-root";
    }

    /**
     * A collection of default setting values.
     */
    private static final class SettingDefaults
    {
        public static final String MODE = SettingValues.MODE_FULL;

        /**
         * 30 seconds becomes 30000 ms. It is cast to int because JSch's Session.setTimeout takes
         * an int.
         */
        public static final int TIMEOUT_MILLIS = (int) Duration.of(30, ChronoUnit.SECONDS).toMillis();
    }

    /**
     * Per-publisher settings filled in by make. Mode and the dated-directory flag stay null when
     * the JSON omits them, and upload then falls back to user settings.
     */
    private static class SFTPConfig
    {
        private String _pluginID;
        private URI _url;
        private String _username;
        private String _password;
        private String _mode;
        /**
         * Boxed so that null can mean "not given in the configuration". upload only overrides the
         * user setting when this is non-null.
         */
        private Boolean _enableDatedDirectoryStructure;

        public Processor.TYPE getType()
        {
            return Processor.TYPE.INTEGRATION;
        }

        /**
         * Gets the path portion of the URL minus the leading slash.
         */
        public String getPath()
        {
            return Strings.isNullOrEmpty(_url.getPath()) ? "" : _url.getPath().substring(1);
        }

        public SFTPConfig()
        {
        }

        public String getPluginID()
        {
            return _pluginID;
        }

        public URI getUrl()
        {
            return _url;
        }

        public String getUsername()
        {
            return _username;
        }

        public String getPassword()
        {
            return _password;
        }

        public String getMode()
        {
            return _mode;
        }

        public Boolean getEnableDatedDirectoryStructure()
        {
            return _enableDatedDirectoryStructure;
        }

        public void setPluginID(String pluginID)
        {
            _pluginID = pluginID;
        }

        public void setUrl(URI url)
        {
            _url = url;
        }

        public void setUsername(String username)
        {
            _username = username;
        }

        public void setPassword(String password)
        {
            _password = password;
        }

        public void setMode(String mode)
        {
            _mode = mode;
        }

        public void setEnableDatedDirectoryStructure(Boolean enableDatedDirectoryStructure)
        {
            _enableDatedDirectoryStructure = enableDatedDirectoryStructure;
        }

        /**
         * Null-safe field-by-field comparison of all six fields. The canEqual call keeps the
         * result symmetric when a subclass overrides canEqual.
         */
        @Override
        public boolean equals(Object o)
        {
            if( o == this )
            {
                return true;
            }
            if( !(o instanceof SFTPConfig) )
            {
                return false;
            }
            SFTPConfig other = (SFTPConfig) o;
            if( !other.canEqual(this) )
            {
                return false;
            }
            Object thisEnableDatedDirectoryStructure = getEnableDatedDirectoryStructure();
            Object otherEnableDatedDirectoryStructure = other.getEnableDatedDirectoryStructure();
            if( thisEnableDatedDirectoryStructure == null ? otherEnableDatedDirectoryStructure != null
                    : !thisEnableDatedDirectoryStructure.equals(otherEnableDatedDirectoryStructure) )
            {
                return false;
            }
            Object thisPluginID = getPluginID();
            Object otherPluginID = other.getPluginID();
            if( thisPluginID == null ? otherPluginID != null : !thisPluginID.equals(otherPluginID) )
            {
                return false;
            }
            Object thisUrl = getUrl();
            Object otherUrl = other.getUrl();
            if( thisUrl == null ? otherUrl != null : !thisUrl.equals(otherUrl) )
            {
                return false;
            }
            Object thisUsername = getUsername();
            Object otherUsername = other.getUsername();
            if( thisUsername == null ? otherUsername != null : !thisUsername.equals(otherUsername) )
            {
                return false;
            }
            Object thisPassword = getPassword();
            Object otherPassword = other.getPassword();
            if( thisPassword == null ? otherPassword != null : !thisPassword.equals(otherPassword) )
            {
                return false;
            }
            Object thisMode = getMode();
            Object otherMode = other.getMode();
            if( thisMode == null ? otherMode != null : !thisMode.equals(otherMode) )
            {
                return false;
            }
            return true;
        }

        protected boolean canEqual(Object other)
        {
            return other instanceof SFTPConfig;
        }

        /**
         * Hashes the same six fields that equals compares, using 59 as the multiplier and 43 for a
         * null field. Equal configs therefore always produce equal hashes.
         */
        @Override
        public int hashCode()
        {
            final int PRIME = 59;
            int result = 1;
            Object enableDatedDirectoryStructure = getEnableDatedDirectoryStructure();
            result = result * PRIME + (enableDatedDirectoryStructure == null ? 43 : enableDatedDirectoryStructure.hashCode());
            Object pluginID = getPluginID();
            result = result * PRIME + (pluginID == null ? 43 : pluginID.hashCode());
            Object url = getUrl();
            result = result * PRIME + (url == null ? 43 : url.hashCode());
            Object username = getUsername();
            result = result * PRIME + (username == null ? 43 : username.hashCode());
            Object password = getPassword();
            result = result * PRIME + (password == null ? 43 : password.hashCode());
            Object mode = getMode();
            result = result * PRIME + (mode == null ? 43 : mode.hashCode());
            return result;
        }

        @Override
        public String toString()
        {
            return "SFTPPlugin.SFTPConfig(_pluginID=" + getPluginID() + ", _url=" + getUrl() + ", _username="
                    + getUsername() + ", _password=" + getPassword() + ", _mode=" + getMode()
                    + ", _enableDatedDirectoryStructure=" + getEnableDatedDirectoryStructure() + ")";
        }
    }

    private final JSON _json = new JSON.Default();

    private final ConfigSerializer _serializer = new ConfigSerializer.Default();

    /**
     * Plugin directory received in onLoad. Identity, private-key and public-key paths are all
     * resolved against it.
     */
    private File _directory;

    /**
     * Given an initial instance so the field is non-null before any injection happens. upload
     * reads the user settings through the enclosing instance.
     */
    @Processor.Factory.Inject.SystemSettings
    private Settings _systemSettings = new Settings.Default();

    @Processor.Factory.Inject.UserSettings
    private Settings _userSettings = new Settings.Default();

    @Override
    public boolean verify(StringMimeType config)
    {
        Map<String, Object> parsed = _json.parse(config.getContent(), Map.class).getVal();
        // The username and either the url or the host must be present, though their values may
        // still be null. If parsing yields no map, verification fails rather than throwing.
        return parsed != null && parsed.containsKey("username") && (parsed.containsKey("url") || parsed.containsKey("host"));
    }

    @Override
    public Processor make(StringMimeType config, String... processIDs)
    {
        // An invalid configuration produces the framework's INVALID processor instead of an
        // exception.
        if( !verify(config) )
        {
            return Processor.Factory.Option.INVALID.make(config, processIDs);
        }

        SFTPConfig sftpConfig = new SFTPConfig();

        // verify has just parsed the same content successfully, so this parse is expected to yield
        // a map.
        Map<String, Object> parsed = _json.parse(config.getContent(), Map.class).getOrRethrow();
        // Plain casts: a non-string JSON value here throws ClassCastException, and a missing
        // password leaves null.
        sftpConfig.setUsername((String) parsed.get("username"));
        sftpConfig.setPassword((String) parsed.get("password"));

        String rawUri;

        // When both "url" and "host" are present, "url" wins and "host" and "path" are ignored.
        if( parsed.containsKey("url") )
        {
            rawUri = (String) parsed.get("url");
        }
        else if( parsed.containsKey("host") )
        {
            rawUri = "ftp://" + (String) parsed.get("host") + "/";
            if( parsed.containsKey("path") )
            {
                rawUri += (String) parsed.get("path");
            }
        }
        else
        {
            // Not reached once verify has passed, since verify requires one of the two keys.
            throw new IllegalArgumentException("Need either a host or URL");
        }

        URI uri = URI.create(rawUri);
        if( Strings.isNullOrEmpty(uri.getScheme()) )
        {
            uri = URI.create("sftp://" + rawUri);
        }

        sftpConfig.setUrl(uri);

        // A missing key leaves mode null, and upload then resolves it from user settings or the
        // default.
        if( parsed.containsKey(SettingNames.MODE) )
        {
            sftpConfig.setMode((String) parsed.get(SettingNames.MODE));
        }

        if( parsed.containsKey(SettingNames.ENABLE_DATED_DIRECTORY_STRUCTURE) )
        {
            // Expects a JSON boolean. Any other type fails the cast.
            sftpConfig.setEnableDatedDirectoryStructure((Boolean) parsed.get(SettingNames.ENABLE_DATED_DIRECTORY_STRUCTURE));
        }

        return new SFTPPublisher(sftpConfig);
    }

    @Override
    public ListenableFuture<StringMimeType> getOptions(StringMimeType... inputs)
    {
        // Linked map so the options keep this insertion order when serialized. Its keys are the
        // same ones make reads back.
        Map<String, Object> options = Maps.newLinkedHashMap();

        options.put("url", new TextElement("URL", "", TextElement.FORMAT.TEXT));
        options.put("username", new TextElement("Username", "", TextElement.FORMAT.TEXT));
        options.put("password", new TextElement("Password", "", TextElement.FORMAT.TEXT));
        options.put(SettingNames.ENABLE_DATED_DIRECTORY_STRUCTURE, new ElementContainer("Enable Dated Directory Structure", new Flag(false)));
        options.put(SettingNames.MODE, new ElementList(
                "Mode",
                ElementList.MODE.SINGLE,
                new Primitive(SettingValues.MODE_FULL),
                new Primitive(SettingValues.MODE_MEDIA_ONLY),
                new Primitive(SettingValues.MODE_MEDIA_ONLY_ROOT)
        ));

        // The options are built synchronously, so the returned future is already complete.
        return Futures.immediateFuture(_serializer.mapToString(options).get());
    }

    @Override
    public String getID()
    {
        return NAME;
    }

    @Override
    public String getName()
    {
        return "SFTP";
    }

    @Override
    public String getDescription()
    {
        return "Upload captures over SFTP";
    }

    @Override
    public Processor.TYPE getType()
    {
        return Processor.TYPE.INTEGRATION;
    }

    @Override
    public List<Element.TYPE> getInputInterests()
    {
        return ImmutableList.of(Element.TYPE.ASSET, Element.TYPE.TABLE_OF_CONTENTS_ENTRY, Element.TYPE.SCENE_CHANGE_ENTRY, Element.TYPE.METADATA);
    }

    @Override
    public List<Element.TYPE> getOutputInterests()
    {
        return Collections.EMPTY_LIST;
    }

    @Override
    public void onLoad(File directory)
    {
        // The directory must be stored before getIdentityDirectory is called, because every key
        // path is built from it.
        SFTPPlugin.LOGGER.log(Level.INFO, "SFTP Plugin loaded from [{0}]", directory);

        _directory = directory;

        File identityDirectory = getIdentityDirectory();
        if( !identityDirectory.exists() )
        {
            // If the identity directory already exists, no keys are generated, even if the key
            // files inside are gone. regenerateIdentity is the way to recreate them.
            identityDirectory.mkdirs();

            // Generate the private/public keys only if the identity directory
            // does not already exist.
            generateIdentity();
        }
    }

    @Processor.Factory.Service(name = "settings.migrate", description = "Migrate legacy user settings")
    public Map<String, ?> migrateSettings()
    {
        // Copies each legacy system setting that is present into the returned map, then removes
        // all three from system settings. A second call therefore returns an empty map.
        Map<String, Object> legacySettings = Maps.newLinkedHashMap();

        _systemSettings
                .getBoolean(SettingNames.ENABLE_DATED_DIRECTORY_STRUCTURE)
                .ifPresent(enableDatedDirectoryStructure -> legacySettings.put(
                SettingNames.ENABLE_DATED_DIRECTORY_STRUCTURE,
                enableDatedDirectoryStructure
        ));

        _systemSettings
                .getString(SettingNames.MODE)
                .ifPresent(mode -> legacySettings.put(SettingNames.MODE, mode));

        _systemSettings
                .getInteger(SettingNames.TIMEOUT_MILLIS)
                .ifPresent(timeoutMillis -> legacySettings.put(SettingNames.TIMEOUT_MILLIS, timeoutMillis));

        // Clear the old keys.
        _systemSettings.unset(SettingNames.ENABLE_DATED_DIRECTORY_STRUCTURE);
        _systemSettings.unset(SettingNames.MODE);
        _systemSettings.unset(SettingNames.TIMEOUT_MILLIS);

        return Collections.unmodifiableMap(legacySettings);
    }

    @Processor.Factory.Service(name = "getPublicKey", description = "Gets the public key associated with this instance of the SFTP plugin.")
    public String getPublicKey() throws IOException
    {
        // Reads the whole key.pub file as UTF-8. It throws IOException if the file does not exist,
        // for example before onLoad has generated it.
        return Files.toString(getPublicKeyFile(), Charsets.UTF_8);
    }

    @Processor.Factory.Service(name = "regenerateIdentity", description = "Regenerates the identity associated with this instance of the SFTP plugin.")
    public String regenerateIdentity() throws IOException
    {
        // Overwrites both key files with a fresh pair. Sessions created afterwards authenticate
        // with the new private key, and the new public key is returned.
        generateIdentity();
        return getPublicKey();
    }

    /**
     * Non-static so that it can read the factory's _userSettings and call createSession and the
     * key-file helpers.
     */
    public class SFTPPublisher extends Publisher
    {
        /**
         * Starts as the class logger and can be replaced by the injected logger. The copier and
         * every log call in upload go through this field.
         */
        @Processor.Inject.Logger
        private Logger _logger = SFTPPublisher.LOGGER;

        private LoadingCache<String, TableOfContents> _remoteTOC = CacheBuilder.newBuilder().build(new CacheLoader<String, TableOfContents>()
        {
            @Override
            public TableOfContents load(String sourceID) throws Exception
            {
                return new TableOfContents();
            }
        });

        /**
         * Set by upload and disconnected in its finally block.
         */
        private Session _session;
        private SFTPConfig _config;

        SFTPPublisher(SFTPConfig config)
        {
            super(SFTPPlugin.NAME);
            _config = config;
        }

        /**
         * Performs a full connect with the configured host and credentials, then disconnects right
         * away. Any failure is returned as a failed AuthenticationResult rather than thrown.
         */
        @Processor.Factory.Service(name = "verifyCredentials")
        public AuthenticationResult verifyCredentials()
        {
            try
            {
                createSession(_config.getUrl().getHost(), _config.getUsername(), _config.getPassword()).disconnect();
            }
            catch( Exception exception )
            {
                return AuthenticationResult.fromException(exception);
            }

            return AuthenticationResult.success();
        }

        @Override
        protected void upload()
        {
            try
            {
                // Get the base path.
                String path = _config.getPath();

                // Determine if we want to automatically enable dated directory structure.
                boolean enableDatedDirectoryStructure = _userSettings
                        .getBoolean(SettingNames.ENABLE_DATED_DIRECTORY_STRUCTURE)
                        .orElse(false);

                // Precedence is: the JSON config value, then the user setting, then false.
                if( _config.getEnableDatedDirectoryStructure() != null )
                {
                    enableDatedDirectoryStructure = _config.getEnableDatedDirectoryStructure();
                }

                if( enableDatedDirectoryStructure )
                {
                    // Appends year/month/day plus a trailing slash, adding a "/" only between a
                    // non-empty path and the date. For example, "uploads" becomes
                    // "uploads/<year>/3/5/" in March on the 5th, "uploads/" gets no second slash,
                    // and an empty path starts directly with the year.
                    path = path + (!path.isEmpty() && !path.endsWith("/") ? "/" : "") + DATE_PATH_FORMAT.format(LocalDate.now()) + "/";
                }

                _logger.log(Level.INFO, "Full target path is: {0}", path);

                // Stored in the field rather than a local so the finally block can disconnect it
                // even when a later step throws.
                _session = createSession(_config.getUrl().getHost(), _config.getUsername(), _config.getPassword());

                // Set the timeout, but only if we have one.
                int timeoutMillis = _userSettings
                        .getInteger(SettingNames.TIMEOUT_MILLIS)
                        .orElse(SettingDefaults.TIMEOUT_MILLIS);

                // A value of zero or less skips the call and leaves the session's own timeout in
                // place.
                if( timeoutMillis > 0 )
                {
                    _logger.log(Level.INFO, "Setting timeout to [{0}] ms", timeoutMillis);
                    _session.setTimeout(timeoutMillis);
                }

                // Create a mutable copy of the SimpleMediaPackage.
                SimpleMediaPackage input = new SimpleMediaPackage(getInputMediaPackage());
                
                // Use the output finder to give the package an appropriate ID.
                MediaPackageOutputFinder finder = new MediaPackageOutputFinder(getInputMediaPackage());
                // The ID comes from the package title, or from the primary video's file name when
                // the title is null, made safe by createSafeID. With no primary video, the copied
                // package keeps its original ID.
                finder.getPrimaryVideo().ifPresent(
                        video -> input.setID(StringUtilities.createSafeID(MoreObjects.firstNonNull(input.getTitle(), video.getFile().getName())))
                );

                SFTPFileSystemProvider provider = new SFTPFileSystemProvider();
                // Every file the copier writes goes through this file system over the connected
                // session.
                FileSystem fs = provider.newFileSystem(_session);

                // Report the upload progress for each file.
                Consumer<MediaPackageCopier.Progress> callback = progress ->
                {
                    getState().setMessage("Uploading file: " + progress.getFile());
                    updateProgress(progress.getFile(), progress.getBytesWritten());
                };

                // Determine the mode.
                String mode = MoreObjects.firstNonNull(
                        _config.getMode(),
                        _userSettings.getString(SettingNames.MODE).orElse(SettingDefaults.MODE)
                );

                _logger.log(Level.INFO, "Uploading media package with mode: {0}", mode);

                MediaPackageCopier copier;
                // The comparison ignores case. Any value other than the two media-only modes,
                // including an unrecognized one, selects the Full copier.
                if( mode.equalsIgnoreCase(SettingValues.MODE_MEDIA_ONLY) )
                {
                    copier = new MediaPackageCopier.MediaOnly(input, fs, path, _logger, callback);
                }
                else if( mode.equalsIgnoreCase(SettingValues.MODE_MEDIA_ONLY_ROOT) )
                {
                    copier = new MediaPackageCopier.MediaOnlyToRoot(input, fs, path, _logger, callback);
                }
                else
                {
                    copier = new MediaPackageCopier.Full(input, fs, path, _logger, callback);
                }

                _logger.log(Level.INFO, "Using copier: {0}", copier);
                
                // Copy the package and use the output to create references to
                // enable other plugins.
                MediaPackage output = copier.call();
                // Only the output root's last name element is used, as the package folder on the
                // server.
                String mediaPackageFolderName = output.getRoot().get().getName();

                String mediaPackageBasePath = "sftp://" + _config.getUrl().getHost() + "/" + path + (!path.isEmpty() && !path.endsWith("/") ? "/" : "");
                // MediaOnlyToRoot is the one copier whose files are not inside the package folder,
                // so only the other modes add "<folder>/" to the base path.
                if( !(copier instanceof MediaPackageCopier.MediaOnlyToRoot) )
                {
                    mediaPackageBasePath += mediaPackageFolderName + "/";
                }

                // Iterate through the outputs and create RemoteAssets as each 
                // Asset is uploaded.
                for( Map.Entry<String, MediaPackage.Output> entry : output.getOutputs().entrySet() )
                {
                    // Outputs whose element is not an Asset are skipped and produce no remote
                    // reference.
                    if( entry.getValue().getElement() instanceof Asset )
                    {
                        Asset localAsset = (Asset) entry.getValue().getElement();

                        // The asset's own path is appended to the base path, so it is resolved
                        // relative to the package folder, or to the target path in root mode.
                        String fullRemotePath = mediaPackageBasePath + localAsset.getPath();

                        // Create remote asset, forwarding on important local
                        // asset data.
                        RemoteAsset remoteAsset = new RemoteAsset(localAsset)
                                .setPath(fullRemotePath)
                                .setRemoteType(REMOTE_ASSET_TYPE)
                                .setEntryID(fullRemotePath)
                                .setCreationDate(new Date())
                                .setUserId(_config.getUsername());

                        remoteAsset.setName(localAsset.getName());

                        // Registered under the same key the copier used, so consumers can match
                        // each remote asset to its local output.
                        registerOutput(entry.getKey(), remoteAsset);
                    }
                }

                // A reference to mediapackage.json is registered only for the Full copier. It sits
                // directly under the package folder.
                if( copier instanceof MediaPackageCopier.Full )
                {
                    String mediaPackageJsonPath = mediaPackageBasePath + "mediapackage.json";

                    RemoteAsset remoteAsset = new RemoteAsset("application/json", mediaPackageJsonPath)
                            .setRemoteType(REMOTE_ASSET_TYPE)
                            .setEntryID(mediaPackageJsonPath)
                            .setCreationDate(new Date())
                            .setUserId(_config.getUsername());
                    remoteAsset.setName(output.getTitle());
                    // The "mediapackage:" prefix plus the package ID is used both as the asset ID
                    // and as the output key.
                    remoteAsset.setID("mediapackage:" + output.getID());

                    registerOutput(remoteAsset.getID(), remoteAsset);
                }
            }
            catch( PublishingCanceledException canceled )
            {
                // Rethrown unchanged so that a cancellation is not wrapped and reported as an
                // ordinary failure.
                throw canceled;
            }
            catch( Exception ex )
            {
                // Every other checked or unchecked failure, including a failed connect, is wrapped
                // in a RuntimeException.
                throw new RuntimeException(ex);
            }
            finally
            {
                // Disconnecting the session also closes the file system's channel.
                if( _session != null )
                {
                    // The session is disconnected whether the upload succeeded, failed or was
                    // canceled.
                    _session.disconnect();
                }
            }
        }
    }

    private File getIdentityDirectory()
    {
        // Resolved against the directory stored by onLoad.
        return new File(_directory, "identity");
    }

    private File getPrivateKeyFile()
    {
        return new File(getIdentityDirectory(), KEY_FILENAME);
    }

    private File getPublicKeyFile()
    {
        return new File(getIdentityDirectory(), KEY_FILENAME + ".pub");
    }

    private void generateIdentity()
    {
        try
        {
            // Create SSH Tool and key pair
            JSch ssh = new JSch();
            // RSA key generation is done through JSch, and any failure, including a write failure,
            // is rethrown as a RuntimeException.
            KeyPair keyPair = KeyPair.genKeyPair(ssh, SFTPPlugin.KEY_TYPE, SFTPPlugin.KEY_SIZE);

            // Writes to fixed paths inside the identity directory, replacing any existing key
            // files.
            keyPair.writePrivateKey(getPrivateKeyFile().getAbsolutePath(), KEY_PASSPHRASE.getBytes());
            keyPair.writePublicKey(getPublicKeyFile().getAbsolutePath(), KEY_COMMENT);
        }
        catch( Exception exception )
        {
            throw new RuntimeException("Could not generate public/private key pair.", exception);
        }
    }

    /**
     * Builds a connected session with every credential it can find: the plugin's own private key
     * if present, id_rsa or id_dsa from the user's ~/.ssh, that directory's known_hosts file, and
     * the password. JSch can then try key and password authentication during connect.
     */
    private Session createSession(String host, String username, String password)
    {
        try
        {
            JSch ssh = new JSch();

            // If a private key exists then use it.
            File identity = getPrivateKeyFile();
            if( identity.exists() )
            {
                ssh.addIdentity(identity.getAbsolutePath(), KEY_PASSPHRASE);
            }

            // Check for a .ssh directory
            File home = new File(System.getProperty("user.home"));
            File sshDir = new File(home, SFTPPlugin.SSH_DIR);

            // If a .ssh directory exists, then look for known_hosts and keys to use
            // for authentication.
            if( sshDir.exists() )
            {
                // Only direct children of ~/.ssh are examined. Subdirectories are not searched.
                for( File child : sshDir.listFiles() )
                {
                    if( child.getName().equals(SFTPPlugin.KNOWN_HOSTS) )
                    {
                        ssh.setKnownHosts(child.getAbsolutePath());
                    }
                    else if( SFTPPlugin.KEY_FILES.contains(child.getName()) )
                    {
                        ssh.addIdentity(child.getAbsolutePath());
                    }
                }
            }

            // Create the session using the known keys and credentials.
            Session session = ssh.getSession(username, host);
            // The password is null when the JSON omits it, leaving only key-based authentication.
            session.setPassword(password);

            // Attempt to connect and return the session.
            session.connect();
            return session;
        }
        catch( IllegalStateException | JSchException exception )
        {
            // Connection and authentication failures surface as an unchecked RuntimeException.
            // Both verifyCredentials and upload catch it.
            throw new RuntimeException(exception);
        }
    }
}
