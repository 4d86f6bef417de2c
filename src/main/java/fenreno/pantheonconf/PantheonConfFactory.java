/*
 * Looks up configuration values by key and keeps each one found in a cache with the time it was
 * read. Every lookup goes through internalGetProperty, which either returns the cached value,
 * returns it and queues a background reread once it is 30 seconds old, or rereads at once when it
 * is an hour old or was never cached. A reread searches three filesystem paths in priority order,
 * then property files found on the classpath, and stops at the first file that has the key.
 * Returned values pass through substituteConf, which expands ${name} references by calling back
 * into the same lookup.
 */
package fenreno.pantheonconf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PantheonConfFactory {
    private static final Logger log = LoggerFactory.getLogger(PantheonConfFactory.class);
    private static final String PANTHEON_CONF_CLASSPATH = "pantheonconf.properties";
    private static final String OSGI_PANTHEON_CONF_CLASSPATH = "fenreno/pantheonconfdev/pantheonconf.properties";
    private static final long REFRESH_INTERVAL_MS = 30000;
    /**
     * One hour, 3,600,000 ms.
     */
    private static final long EXPIRE_INTERVAL_MS = 1000 * 60 * 60;
    /**
     * Matches references such as ${db.host}: word characters and dots inside ${ and }.
     */
    private static final Pattern REGEX_SUBSTITUTE = Pattern.compile("\\$\\{([\\w\\d\\.]+)\\}");
    /**
     * Keys whose references are being resolved on this thread, so a reference cycle ends.
     */
    private static final ThreadLocal<Set<String>> RESOLVING = ThreadLocal.withInitial(HashSet::new);
    /**
     * Built eagerly when the class initialises, so the paths below reflect the system properties
     * at that moment.
     */
    private static PantheonConfFactory ourInstance = new PantheonConfFactory();

    /**
     * Concurrent because the background worker writes entries while caller threads read them.
     */
    private Map<String, PantheonConfWrapper> cachedConf;
    private ExecutorService exec;

    // configuration path
    private String firstPrioConfPath;
    private String secondPrioConfPath;
    private String thirdPrioConfPath;

    public static PantheonConfFactory getInstance() {
        return ourInstance;
    }

    private PantheonConfFactory() {
        final String ownerUser = System.getProperty("user.name");
        final String confHost = System.getProperty("pantheon.conf.host");

        cachedConf = new ConcurrentHashMap<>();
        // One daemon worker thread, so background refreshes run one at a time in submission
        // order and never keep the JVM from exiting.
        exec = Executors.newSingleThreadExecutor(r -> {
            Thread thread = Executors.defaultThreadFactory().newThread(r);
            thread.setDaemon(true);
            return thread;
        });
        // Most specific first: per host and user, then per host, then global. Fixed here, so later
        // changes to user.name or pantheon.conf.host have no effect.
        firstPrioConfPath = "/etc/pantheonconf/" + confHost + "/" + ownerUser + "/pantheonconf.properties";
        secondPrioConfPath = "/etc/pantheonconf/" + confHost + "/pantheonconf.properties";
        thirdPrioConfPath = "/etc/pantheonconf/pantheonconf.properties";
    }

    /**
     * Performs a full lookup, so a found key is cached and its references substituted. Only the
     * not-found warning is suppressed.
     */
    public boolean propertyExist(String key) {
        String val = internalGetProperty(key, false);
        if (val == null) {
            return false;
        }
        return true;
    }

    public String getProperty(String key) {
        return internalGetProperty(key, true);
    }

    /**
     * printWarning only controls the not-found log in the classpath search.
     */
    private String internalGetProperty(String key, boolean printWarning) {
        PantheonConfWrapper conf = cachedConf.get(key);
        if (conf != null) {
            // The expiry check must come first, since every expired entry is also past the refresh
            // period. Example: fetched 40 s ago → background reread, and the current value is
            // returned. Fetched 2 h ago → synchronous reread.
            if (conf.getLastFetched() + EXPIRE_INTERVAL_MS < System.currentTimeMillis()) {
                log.trace("Conf is too old and expired, force read updated property");
                new ReadUpdateProperty(key, printWarning).run();
                // Reread the map because a successful run replaces the entry. If the key was found
                // nowhere, the old entry stays, with its old timestamp, so each later call rereads
                // synchronously again.
                conf = cachedConf.get(key);
            } else if (conf.getLastFetched() + REFRESH_INTERVAL_MS < System.currentTimeMillis()) {
                log.trace("Conf is exceed refresh period, firing property updated in background thread");
                // Each call in this window submits another task until one of them stores a fresh
                // timestamp. The single worker runs them in order.
                exec.submit(new ReadUpdateProperty(key, printWarning));
            }
            // Substitution is not cached, so referenced keys are looked up on every read.
            return substituteConf(conf.getRawValue());
        } else {
            log.trace("Conf is never cached, force read");
            // Keys found nowhere are not stored, so every lookup of them repeats the whole file
            // and classpath search.
            new ReadUpdateProperty(key, printWarning).run();
            conf = cachedConf.get(key);
            if (conf != null) {
                return substituteConf(conf.getRawValue());
            } else {
                return null;
            }
        }
    }

    /**
     * Runs either inline or on the worker. It writes the cache only when it finds the key, and the
     * first source holding it wins.
     */
    private class ReadUpdateProperty implements Runnable {
        private final String key;
        private final boolean printWarning;

        private ReadUpdateProperty(String key, boolean printWarning) {
            this.key = key;
            this.printWarning = printWarning;
        }

        @Override
        public void run() {
            // A missing or unreadable file raises IOException, which is caught so the next path is
            // tried.
            String[] confPaths = new String[]{firstPrioConfPath, secondPrioConfPath, thirdPrioConfPath};
            for (String confPath : confPaths) {
                try {
                    Properties prop = new Properties();
                    File confFile = new File(confPath);
                    try (FileInputStream inStream = new FileInputStream(confFile)) {
                        prop.load(inStream);
                    }
                    String value = prop.getProperty(key);
                    if (value != null) {
                        log.debug("Using config={} from file={} and got value={}", key, confPath, value);
                        PantheonConfWrapper wrapper = new PantheonConfWrapper();
                        wrapper.setRawValue(value);
                        wrapper.setLastFetched(System.currentTimeMillis());
                        // Filesystem entries record the file's modification time. Classpath
                        // entries record 0.
                        wrapper.setLastUpdated(confFile.lastModified());
                        cachedConf.put(key, wrapper);
                        return;
                    }
                } catch (IOException e) {
                    log.trace("File " + confPath + " is not found, error message = " + e.getMessage());
                }
            }
            // URLs from three lookups, in order: the context loader by plain name, then by the
            // longer path, then this class's own loader by the longer path.
            List<URL> collectedResourceURL = new ArrayList<>();

            try {
                Enumeration<URL> enumPath = Thread.currentThread().getContextClassLoader().getResources(PANTHEON_CONF_CLASSPATH);
                collectedResourceURL.addAll(Collections.list(enumPath));
            } catch (IOException e) {
                log.warn("Error when try to load " + PANTHEON_CONF_CLASSPATH + " from classpath, " + e.getMessage(), e);
                // A failure here ends the search without trying the other two lookups.
                return;
            }

            try {
                Enumeration<URL> enumPath = Thread.currentThread().getContextClassLoader().getResources(OSGI_PANTHEON_CONF_CLASSPATH);
                collectedResourceURL.addAll(Collections.list(enumPath));
            } catch (IOException e) {
                log.warn("Error when try to load " + OSGI_PANTHEON_CONF_CLASSPATH + " from classpath, ");
            }

            try {
                Enumeration<URL> enumPath = this.getClass().getClassLoader().getResources(OSGI_PANTHEON_CONF_CLASSPATH);
                collectedResourceURL.addAll(Collections.list(enumPath));
            } catch (IOException e) {
                log.warn("Error when try to load " + OSGI_PANTHEON_CONF_CLASSPATH + " from classpath, ");
            }

            Enumeration<URL> confInManyPlaces = Collections.enumeration(collectedResourceURL);
            // With no classpath files at all, the warning is logged whatever printWarning says.
            if (confInManyPlaces.hasMoreElements()) {
                while (confInManyPlaces.hasMoreElements()) {
                    URL url = confInManyPlaces.nextElement();
                    if (url != null) {
                        log.trace("Opening conf in classpath = {}", url);
                        InputStream urlIn = null;
                        try {
                            urlIn = url.openStream();
                            Properties prop = new Properties();
                            prop.load(urlIn);
                            String value = prop.getProperty(key);
                            if (value != null) {
                                log.debug("Using config={} from classpath={} and got value={}", key, url, value);
                                PantheonConfWrapper wrapper = new PantheonConfWrapper();
                                wrapper.setRawValue(value);
                                wrapper.setLastFetched(System.currentTimeMillis());
                                wrapper.setLastUpdated(0);
                                cachedConf.put(key, wrapper);
                                return;
                            }
                        } catch (IOException e) {
                            log.error("Error when try to load conf in classpath, path = " + PANTHEON_CONF_CLASSPATH + ", " + e.getMessage(), e);
                        } finally {
                            if (urlIn != null) {
                                try {
                                    urlIn.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    }
                }
                if (printWarning) {
                    log.warn("Key = {} is not found in any conf files", key);
                }
            } else {
                log.warn("Config {} is not found in anywhere, please check", key);
            }
        }
    }

    /**
     * Replaces each ${name} whose key resolves with that key's fully substituted value; unknown
     * references, and ones that lead back to a key being resolved, stay as written. With host=db1,
     * "${host}:5432" becomes "db1:5432".
     */
    static String substituteConf(String val) {
        // val must be non-null. Callers pass stored raw values, which Properties never returns as
        // null.
        Matcher m = REGEX_SUBSTITUTE.matcher(val);
        PantheonConfFactory conf = PantheonConfFactory.getInstance();
        StringBuilder sb = new StringBuilder(val);
        while (m.find()) {
            String whole = m.group();
            String varName = m.group(1);
            // add returns false when varName is already being resolved on this thread, as in
            // a→${b}, b→${a}. That reference is left as written.
            if (!RESOLVING.get().add(varName)) {
                continue;
            }
            String variable;
            try {
                // The recursive lookup substitutes nested references too. The finally block clears
                // the name even if it throws, so later lookups on this thread are not blocked.
                variable = conf.getProperty(varName);
            } finally {
                RESOLVING.get().remove(varName);
            }
            if (variable != null) {
                // The matcher scans the original text while sb changes length, so the reference is
                // found by text rather than by match offset. Each match replaces the next
                // remaining occurrence.
                int startOffset = sb.indexOf(whole);
                int endOffset = whole.length() + startOffset;
                sb.replace(startOffset, endOffset, variable);
            }
        }
        return sb.toString();
    }
}
