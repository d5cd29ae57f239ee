package com.welvono.smp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Comparator;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.entity.LivingEntity;

import standin.Lines;
import standin.StandInServer;

/**
 * Starts the stand-in server in a fresh folder with the plug-in as built (target/classes, through
 * its plugin.yml and ESNSMPPlugin) and feeds it console lines, as a server's players would.
 */
public final class TestServer implements AutoCloseable {
    public final Path dir;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Lines lines;

    public TestServer() throws IOException { dir = Files.createTempDirectory("esnsmp"); }

    public static TestServer started(String... lines) throws Exception { TestServer s = new TestServer().start(); s.run(lines); return s; }

    /** Writes plugins/ESNSMP/FILE before the start, as an admin would. */
    public TestServer file(String name, String text) throws IOException {
        Path f = dir.resolve("plugins/ESNSMP").resolve(name);
        Files.createDirectories(f.getParent());
        Files.writeString(f, text);
        return this;
    }

    public TestServer start() throws Exception {
        StandInServer server = new StandInServer(dir.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
        server.load(new File("target/classes"));
        lines = new Lines(server);
        return this;
    }

    /** Runs the lines and returns what they printed. */
    public synchronized String run(String... ls) {
        int from = all().length();
        for (String l : ls) lines.run(l);
        return all().substring(from);
    }

    public String all() { return out.toString(StandardCharsets.UTF_8); }

    public Path data(String name) { return dir.resolve("plugins/ESNSMP").resolve(name); }

    @Override public void close() throws IOException {
        lines.run("stop");
        try (Stream<Path> s = Files.walk(dir)) { s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete); }
    }

    public static void has(String out, String... parts) { for (String p : parts) assertTrue(out.contains(p), "expected \"" + p + "\" in:\n" + out); }

    /** The first group of the regex's first match, which must be there. */
    public static String find(String out, String regex) { Matcher m = Pattern.compile(regex).matcher(out); assertTrue(m.find(), regex + " in:\n" + out); return m.group(1); }

    public static int count(String text, String part) { return text.split(Pattern.quote(part), -1).length - 1; }

    /** A player's id, as the server makes it from the name. */
    public static String uuid(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()).toString(); }

    /** SQL on a saved database, as an admin would run it; a query gives its first value. */
    public static String sql(TestServer s, String db, String q) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + s.data(db)); Statement st = c.createStatement()) {
            if (!st.execute(q)) return null;
            try (ResultSet r = st.getResultSet()) { return r.next() ? r.getString(1) : null; }
        }
    }

    /** Health an entity (#N) has lost, from the entities line. */
    public static double lost(TestServer s, String id) {
        String[] hp = find(s.run("entities"), "(?m)^" + id + " .* (\\S+)$").split("/");
        return Double.parseDouble(hp[1]) - Double.parseDouble(hp[0]);
    }

    /** Damage from no entity, as lava or a fall deals it, to entity #N. */
    public synchronized String hurt(String id, double damage) {
        int from = all().length();
        for (LivingEntity e : Bukkit.getWorlds().get(0).getLivingEntities()) if (id.equals("#" + e.getEntityId())) e.damage(damage);
        return all().substring(from);
    }

    public static void lacks(String out, String... parts) { for (String p : parts) assertFalse(out.contains(p), "did not expect \"" + p + "\" in:\n" + out); }
}
