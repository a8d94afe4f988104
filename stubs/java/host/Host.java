// Stand-in for the recorder application that loads the SFTP plug-in and runs its jobs (the host is not served by any registry).
package host;

import cattura.publishing.sftp.SFTPPlugin;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;
import com.cattura.share.processor.Processor;
import com.cattura.share.processor.data_provider.Element;
import com.cattura.share.processor.data_provider.elements.Asset;
import com.cattura.share.processor.data_provider.media_package.MediaPackage;
import com.google.common.base.MoreObjects;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Host plugin-dir command [args]. Reads the settings files of plugin-dir, loads the plug-in from it,
 * runs the command, saves the settings back and exits.
 */
public final class Host
{
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private Host()
    {
    }

    public static void main(String[] args) throws Exception
    {
        File directory = new File(args[0]);
        Path systemFile = new File(directory, "system-settings.json").toPath();
        Path userFile = new File(directory, "user-settings.json").toPath();
        Map<String, Object> systemSettings = read(systemFile);
        Map<String, Object> userSettings = read(userFile);
        Settings user = new Settings.Default(userSettings);
        int status = 0;
        try
        {
            run(load(directory, new Settings.Default(systemSettings), user), user, args);
        }
        catch( Exception exception )
        {
            System.out.println("Error: " + exception);
            status = 1;
        }
        Files.writeString(systemFile, GSON.toJson(systemSettings));
        Files.writeString(userFile, GSON.toJson(userSettings));
        // Open SFTP sessions would keep the JVM alive.
        System.exit(status);
    }

    private static Map<String, Object> read(Path file) throws IOException
    {
        return Files.exists(file) ? GSON.fromJson(Files.readString(file), Map.class) : new LinkedHashMap<>();
    }

    private static StringMimeType readConfig(String file) throws IOException
    {
        return new StringMimeType("application/json", Files.readString(new File(file).toPath()));
    }

    /**
     * Sets the settings into the plug-in's annotated fields and calls onLoad, as the host does.
     */
    public static SFTPPlugin load(File directory, Settings systemSettings, Settings userSettings) throws IllegalAccessException
    {
        SFTPPlugin plugin = new SFTPPlugin();
        for( Field field : SFTPPlugin.class.getDeclaredFields() )
        {
            field.setAccessible(true);
            if( field.isAnnotationPresent(Processor.Factory.Inject.SystemSettings.class) )
            {
                field.set(plugin, systemSettings);
            }
            else if( field.isAnnotationPresent(Processor.Factory.Inject.UserSettings.class) )
            {
                field.set(plugin, userSettings);
            }
        }
        plugin.onLoad(directory);
        return plugin;
    }

    /**
     * Calls the method that offers the named service on the plug-in or on one of its processors.
     */
    public static Object service(Object target, String name) throws Exception
    {
        for( Method method : target.getClass().getMethods() )
        {
            Processor.Factory.Service service = method.getAnnotation(Processor.Factory.Service.class);
            if( service != null && service.name().equals(name) )
            {
                try
                {
                    return method.invoke(target);
                }
                catch( InvocationTargetException exception )
                {
                    throw (Exception) exception.getCause();
                }
            }
        }
        throw new IllegalArgumentException("No service named " + name);
    }

    private static void run(SFTPPlugin plugin, Settings userSettings, String[] args) throws Exception
    {
        switch( args[1] )
        {
            case "describe":
                System.out.println("ID: " + plugin.getID());
                System.out.println("Also known as: " + SFTPPlugin.class.getAnnotation(Processor.Factory.AlsoKnownAs.class).value());
                System.out.println("Name: " + plugin.getName());
                System.out.println("Description: " + plugin.getDescription());
                System.out.println("Type: " + plugin.getType());
                System.out.println("Input interests: " + plugin.getInputInterests());
                System.out.println("Output interests: " + plugin.getOutputInterests());
                break;
            case "options":
                System.out.println(plugin.getOptions().get().getContent());
                break;
            case "verify":
                System.out.println(plugin.verify(readConfig(args[2])));
                break;
            case "publish":
                File root = new File(args[3]);
                MediaPackage mediaPackage = new MediaPackage(root.getName(), args.length > 4 ? args[4] : null, root);
                try( Stream<Path> files = Files.walk(root.toPath()) )
                {
                    files.filter(Files::isRegularFile).sorted().forEach(file ->
                    {
                        String path = root.toPath().relativize(file).toString();
                        String mimeType = MoreObjects.firstNonNull(URLConnection.guessContentTypeFromName(path), "application/octet-stream");
                        mediaPackage.getOutputs().put(path, new MediaPackage.Output(new Asset(mimeType, path)));
                    });
                }
                for( Map.Entry<String, Element> output : plugin.make(readConfig(args[2])).process(mediaPackage).entrySet() )
                {
                    System.out.println(output.getKey() + " " + ((Asset) output.getValue()).getPath());
                }
                break;
            case "service":
                Object target = args.length > 3 ? plugin.make(readConfig(args[3])) : plugin;
                Object result = service(target, args[2]);
                System.out.println(result instanceof String ? result : GSON.toJson(result));
                if( args[2].equals("settings.migrate") )
                {
                    // The host keeps the migrated values as user settings.
                    ((Map<String, ?>) result).forEach(userSettings::set);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown command " + args[1]);
        }
    }
}
