// Stand-in for a Minecraft server (not a real one): loads the plug-in that plugin.yml names and runs the
// commands typed on standard input, one a line: "<sender> <command> [args...]", sender being "console" or a
// player's name. Every message a sender receives is printed after that sender's name.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class Host implements Server, BukkitScheduler {

    private final ExecutorService serverThread = Executors.newSingleThreadExecutor(task -> new Thread(task, "Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, OnlinePlayer> players = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> permissions;
    private final Consumer<String> out;
    private final JavaPlugin plugin;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out.accept("console " + message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };

    public static void main(String[] args) throws Exception {
        Host host = new Host(new File("plugins"), System.out::println);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            host.dispatch(line);
        }
        host.stop();
    }

    @SuppressWarnings("unchecked")
    public Host(File pluginsFolder, Consumer<String> out) throws Exception {
        this.out = out;
        Map<String, Object> description;
        try (InputStream in = Host.class.getResourceAsStream("/plugin.yml")) {
            description = new Yaml().load(in);
        }
        permissions = (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
        for (String name : ((Map<String, Object>) description.get("commands")).keySet()) {
            commands.put(name, new PluginCommand());
        }
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(pluginsFolder, (String) description.get("name")), commands);
        Bukkit.setServer(this);
        try {
            serverThread.submit(plugin::onEnable).get();
        } catch (ExecutionException exception) {
            serverThread.shutdown();
            throw exception;
        }
    }

    /** Runs one input line on the server thread. */
    public void dispatch(String line) {
        String[] words = line.trim().split("\\s+");
        if (words.length < 2) {
            return;
        }
        CommandSender sender = words[0].equals("console") ? console : players.computeIfAbsent(words[0], OnlinePlayer::new);
        PluginCommand command = commands.get(words[1].toLowerCase(Locale.ROOT));
        String[] args = Arrays.copyOfRange(words, 2, words.length);
        serverThread.execute(() -> {
            if (command == null) {
                sender.sendMessage("Unknown command. Commands: " + commands.keySet());
            } else {
                command.execute(sender, words[1], args);
            }
        });
    }

    /** Lets pending tasks finish, then disables the plug-in. */
    public void stop() throws Exception {
        serverThread.submit(() -> { }).get();
        async.shutdown();
        async.awaitTermination(1, TimeUnit.MINUTES);
        serverThread.execute(plugin::onDisable);
        serverThread.shutdown();
        serverThread.awaitTermination(1, TimeUnit.MINUTES);
    }

    @Override
    public Player getPlayer(UUID id) {
        // Players are never removed here, so any name ever typed stays findable; Bukkit returns
        // null once a player has left.
        return players.values().stream().filter(player -> player.id.equals(id)).findFirst().orElse(null);
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public BukkitTask runTask(Plugin owner, Runnable task) {
        // Bukkit runs the task on a later server tick; here it is only queued on the single server
        // thread, with no ticks.
        serverThread.execute(task);
        return new BukkitTask() { };
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin owner, Runnable task) {
        async.execute(task);
        return new BukkitTask() { };
    }

    private final class OnlinePlayer implements Player {

        private final String name;
        private final UUID id;

        private OnlinePlayer(String name) {
            this.name = name;
            this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void sendMessage(String message) {
            out.accept(name + " " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            // Only a plugin.yml default of true grants a permission here; Bukkit also grants "not
            // op" defaults to players who are not operators and honours permissions given in other
            // ways.
            return Boolean.TRUE.equals(permissions.getOrDefault(permission, Map.of()).get("default"));
        }
    }
}
