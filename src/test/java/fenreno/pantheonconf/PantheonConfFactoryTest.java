/*
 * Tests the configuration factory singleton against real property files written under
 * /etc/pantheonconf before the class runs and removed afterwards. They check that each lookup
 * takes the first source holding the key (user file, host file, global file, then classpath), that
 * ${key} references are substituted, and how cached entries behave once made older. Cache age and
 * the worker pool are reached by reflection on the factory's private fields cachedConf and exec,
 * so renaming those fields breaks the tests.
 */
package fenreno.pantheonconf;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Writes the three files under /etc/pantheonconf for the host set in the pom and the running user;
 * the two classpath files are test resources. Each test uses keys of its own, since the factory
 * caches every key for the whole JVM.
 */
public class PantheonConfFactoryTest {
    private static final Path ROOT = Paths.get("/etc/pantheonconf");
    /**
     * The pantheon.conf.host system property must be set for the run, since every /etc path below
     * is resolved from it.
     */
    private static final Path HOST_DIR = ROOT.resolve(System.getProperty("pantheon.conf.host"));
    private static final Path USER_FILE = HOST_DIR.resolve(System.getProperty("user.name")).resolve("pantheonconf.properties");
    private static final Path HOST_FILE = HOST_DIR.resolve("pantheonconf.properties");
    private static final Path GLOBAL_FILE = ROOT.resolve("pantheonconf.properties");
    private static final Path GLOBAL_BACKUP = ROOT.resolve("pantheonconf.properties.test-backup");
    /**
     * Records whether ROOT was absent, so cleanup removes only a root this class created.
     */
    private static boolean createdRoot;

    private final PantheonConfFactory conf = PantheonConfFactory.getInstance();

    @BeforeClass
    public static void writeEtcFiles() throws IOException {
        // Must be read before createDirectories creates ROOT.
        createdRoot = !Files.exists(ROOT);
        Files.createDirectories(USER_FILE.getParent());
        if (Files.exists(GLOBAL_FILE)) {
            // Files.move without REPLACE_EXISTING throws if a backup is left over from an earlier
            // failed run.
            Files.move(GLOBAL_FILE, GLOBAL_BACKUP);
        }
        // The cache keys live in the user file because the staleness test rewrites that file.
        write(USER_FILE, "order.1=user\ncache.refresh=old\ncache.expire=old\ncache.removed=old\n");
        write(HOST_FILE, "order.1=host\norder.2=host\n");
        // Key order.N appears in sources 1 to N, so order.1 is in all three files, order.2 in host
        // and global, and order.3 only in global.
        write(GLOBAL_FILE, "order.1=global\norder.2=global\norder.3=global\n");
    }

    @AfterClass
    public static void restoreEtc() throws IOException {
        // Children are deleted before their directories, since deleteIfExists throws on a
        // non-empty directory.
        Files.deleteIfExists(USER_FILE);
        Files.deleteIfExists(USER_FILE.getParent());
        Files.deleteIfExists(HOST_FILE);
        Files.deleteIfExists(HOST_DIR);
        Files.deleteIfExists(GLOBAL_FILE);
        if (Files.exists(GLOBAL_BACKUP)) {
            Files.move(GLOBAL_BACKUP, GLOBAL_FILE);
        }
        if (createdRoot) {
            Files.deleteIfExists(ROOT);
        }
    }

    private static void write(Path file, String text) throws IOException {
        Files.write(file, text.getBytes(UTF_8));
    }

    @Test
    public void eachSourceWinsOverEveryOneAfterIt() {
        // order.1 is defined in user, host and global files, and the user value is expected to
        // win.
        assertEquals("user", conf.getProperty("order.1"));
        assertEquals("host", conf.getProperty("order.2"));
        assertEquals("global", conf.getProperty("order.3"));
        assertEquals("classpath", conf.getProperty("order.4"));
        assertEquals("dev", conf.getProperty("order.5"));
        assertNull(conf.getProperty("order.none"));
    }

    @Test
    public void propertyExistTellsWhetherTheKeyResolves() {
        assertTrue(conf.propertyExist("exist.yes"));
        assertFalse(conf.propertyExist("exist.no"));
    }

    @Test
    public void referencesAreReplacedByTheOtherKeysValue() {
        assertEquals("db1:5432", conf.getProperty("sub.url"));
        assertEquals("jdbc://db1:5432/app", conf.getProperty("sub.chain"));
        assertEquals("db1,db1", conf.getProperty("sub.twice"));
        // An unknown reference is expected to stay in the text unchanged.
        assertEquals("${sub.nowhere}:5432", conf.getProperty("sub.unknown"));
        // A reference cycle is expected to end with a placeholder left in the value rather than
        // endless expansion.
        assertEquals("${sub.loop.b}", conf.getProperty("sub.loop.a"));
    }

    @Test
    public void staleEntriesAreRefreshedInTheBackgroundAndExpiredOnesReread() throws Exception {
        assertEquals("old", conf.getProperty("cache.refresh"));
        assertEquals("old", conf.getProperty("cache.expire"));
        assertEquals("old", conf.getProperty("cache.removed"));
        String text = new String(Files.readAllBytes(USER_FILE), UTF_8);
        // Drops the cache.removed line and turns every remaining old value into new.
        write(USER_FILE, text.replace("cache.removed=old\n", "").replace("=old", "=new"));

        // 31 s old is treated as stale but not expired: the first read still returns the cached
        // old value.
        age("cache.refresh", 31000);
        assertEquals("old", conf.getProperty("cache.refresh"));
        // Polls every 20 ms for up to 5 s while the background refresh completes.
        long deadline = System.currentTimeMillis() + 5000;
        while (!"new".equals(conf.getProperty("cache.refresh")) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals("new", conf.getProperty("cache.refresh"));
        Field exec = PantheonConfFactory.class.getDeclaredField("exec");
        exec.setAccessible(true);
        // Runs a task on the factory's private executor to check that its threads are daemons.
        assertTrue(((ExecutorService) exec.get(conf)).submit(() -> Thread.currentThread().isDaemon()).get());

        // 3601000 ms is one hour and one second, expected to force a reread that returns new at
        // once.
        age("cache.expire", 3601000);
        assertEquals("new", conf.getProperty("cache.expire"));

        age("cache.removed", 3601000);
        // The key has left the file, yet the cached old value is expected to remain.
        assertEquals("old", conf.getProperty("cache.removed"));
    }

    /** Sets the cached entry's fetch time back by the given milliseconds. */
    @SuppressWarnings("unchecked")
    private void age(String key, long millis) throws ReflectiveOperationException {
        Field cachedConf = PantheonConfFactory.class.getDeclaredField("cachedConf");
        cachedConf.setAccessible(true);
        // The key must already have been read through getProperty, or get returns null and the
        // next line fails.
        PantheonConfWrapper entry = ((Map<String, PantheonConfWrapper>) cachedConf.get(conf)).get(key);
        entry.setLastFetched(entry.getLastFetched() - millis);
    }
}
