// Stand-in state: the in-memory users, printers, jobs, server config, Quick ID codes and tokens
// that the stand-in gateway, OAuth provider and cloud lookup share, seeded from
// stubs/stub-data.properties. Not the real server's data model.
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class StubData {

    public static final Path DEFAULT_FILE = Paths.get("stubs", "stub-data.properties");
    public static final int STATUS_HELD = 0;
    public static final int STATUS_PRINTED = 100;
    public static final int TYPE_DOCUMENT = 0;
    public static final int TYPE_URL = 1;

    public static class User {
        public String name, password, email, balance;
    }

    public static class Printer {
        public String id, name, path, group;
        public boolean mobile;
    }

    public static class Job {
        public String id, owner, name, releaseCode = "", printerId = "", url = "";
        public int pages, status = STATUS_HELD, type = TYPE_DOCUMENT, duplex, copies = 1;
        public Date date = new Date();
        public boolean history;
        public Boolean greyscale;
        public int pageFrom = -1, pageTo = -1;
        public byte[] document = new byte[0];
    }

    public static class QuickId {
        public String host, logoFile;
        public int port;
    }

    public static class Token {
        public String user;
        public boolean refresh;
        public long expiresAt;

        public boolean isValidAccess() {
            return !refresh && System.currentTimeMillis() < expiresAt;
        }
    }

    /** The folder of the data file; the logo files are looked up there, and the keystore. */
    public final Path folder;
    public String bind = "localhost";
    public boolean legacy;
    public String apiKey = "";
    public long tokenLifeSeconds = 3600;
    /** Server config tags in answer order; "printmode" holds the print mode. */
    public final Map<String, String> config = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, User> users = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, Printer> printers = Collections.synchronizedMap(new LinkedHashMap<>());
    public final List<Job> jobs = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, QuickId> quickIds = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Issued access and refresh tokens (gateway login and OAuth alike) by token value. */
    public final Map<String, Token> tokens = Collections.synchronizedMap(new LinkedHashMap<>());

    private final SecureRandom random = new SecureRandom();
    private int nextJobId = 1;

    public static StubData load() throws IOException {
        return load(DEFAULT_FILE);
    }

    public static StubData load(Path file) throws IOException {
        StubData data = new StubData(file.toAbsolutePath().getParent());
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.trim();
            int eq = line.indexOf('=');
            if (line.isEmpty() || line.startsWith("#") || eq < 0) continue;
            data.set(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return data;
    }

    private StubData(Path folder) {
        this.folder = folder;
    }

    private void set(String key, String value) {
        String[] f = value.split("\\|", -1);
        for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
        String name = key.substring(key.indexOf('.') + 1);
        if (key.equals("bind")) bind = value;
        else if (key.equals("legacy")) legacy = Boolean.parseBoolean(value);
        else if (key.equals("apikey")) apiKey = value;
        else if (key.equals("tokenlife")) tokenLifeSeconds = Long.parseLong(value);
        else if (key.startsWith("config.")) config.put(name, value);
        else if (key.startsWith("user.")) {
            User u = new User();
            u.name = name;
            u.password = f[0];
            u.email = f[1];
            u.balance = f[2];
            users.put(name, u);
        } else if (key.startsWith("printer.")) {
            Printer p = new Printer();
            p.id = name;
            p.name = f[0];
            p.path = f[1];
            p.group = f[2];
            p.mobile = Boolean.parseBoolean(f[3]);
            printers.put(name, p);
        } else if (key.startsWith("job.")) {
            Job j = new Job();
            j.id = name;
            j.owner = f[0];
            j.name = f[1];
            j.pages = Integer.parseInt(f[2]);
            j.status = Integer.parseInt(f[3]);
            try {
                j.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(f[4]);
            } catch (ParseException e) {
                throw new IllegalArgumentException("Bad date in " + key, e);
            }
            j.releaseCode = f[5];
            j.history = Boolean.parseBoolean(f[6]);
            j.type = Integer.parseInt(f[7]);
            j.duplex = Integer.parseInt(f[8]);
            j.copies = Integer.parseInt(f[9]);
            jobs.add(j);
            if (name.matches("\\d+")) nextJobId = Math.max(nextJobId, Integer.parseInt(name) + 1);
        } else if (key.startsWith("quickid.")) {
            QuickId q = new QuickId();
            q.host = f[0];
            q.port = Integer.parseInt(f[1]);
            q.logoFile = f[2];
            quickIds.put(name, q);
        } else {
            throw new IllegalArgumentException("Unknown key in data file: " + key);
        }
    }

    public String printMode() {
        return config.getOrDefault("printmode", "Direct_NoAuthentication");
    }

    /** The two print modes in which a user must be logged in. */
    public boolean isAuthMode() {
        return printMode().equals("Direct_Authentication") || printMode().equals("Privacy_Authentication");
    }

    public synchronized String newJobId() {
        return String.valueOf(nextJobId++);
    }

    public synchronized Job findJob(String id) {
        for (Job j : jobs) {
            if (j.id.equals(id)) return j;
        }
        return null;
    }

    public User userForEmail(String email) {
        synchronized (users) {
            for (User u : users.values()) {
                if (u.email.equalsIgnoreCase(email)) return u;
            }
        }
        return null;
    }

    public String randomToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public String randomDigits(int count) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < count; i++) s.append(random.nextInt(10));
        return s.toString();
    }

    /** Issues a new access token (for tokenLifeSeconds) for the user and returns it. */
    public String issueAccessToken(String user) {
        return issue(user, false, System.currentTimeMillis() + tokenLifeSeconds * 1000L);
    }

    /** Issues a new refresh token, valid until revoked, for the user and returns it. */
    public String issueRefreshToken(String user) {
        return issue(user, true, Long.MAX_VALUE);
    }

    private String issue(String user, boolean refresh, long expiresAt) {
        Token t = new Token();
        t.user = user;
        t.refresh = refresh;
        t.expiresAt = expiresAt;
        String value = randomToken();
        tokens.put(value, t);
        return value;
    }

    /** Drops every access and refresh token of the user. */
    public void revokeTokens(String user) {
        synchronized (tokens) {
            tokens.values().removeIf(t -> t.user.equals(user));
        }
    }
}
