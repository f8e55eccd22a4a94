// Stand-in for the real print gateway server: HTTPS POST to /gateway/, the form-encoded
// "action=...&..." that GatewayClient.makeRequest sends (a document's bytes follow the form's
// closing CRLF), answered with <result>...</result> or <error><msg>..</msg><code>..</code></error>
// from the in-memory StubData. Only the actions GatewayClient sends exist here.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GatewayStub extends StubServer {

    public static final int DEFAULT_PORT = 9444;
    private static final Pattern PDF_PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    /** Users signed in through authenticatemobilejob, until logoutmobileauth. */
    public final Set<String> mobileAuthenticated = new HashSet<>();

    /** A refused request: answered as an error with this message and code. */
    @SuppressWarnings("serial")
    private static class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public GatewayStub(StubData data) {
        super(data);
    }

    @Override
    protected String path() {
        return "/gateway/";
    }

    @Override
    protected void handle(HttpExchange exchange, byte[] body) throws IOException {
        // The form ends at the first CRLF; whatever follows is the document of printdocument.
        int end = indexOfCrLf(body);
        String form = new String(body, 0, end < 0 ? body.length : end, StandardCharsets.UTF_8);
        byte[] document = end < 0 ? new byte[0] : Arrays.copyOfRange(body, end + 2, body.length);
        Map<String, String> p = parseForm(form);
        String action = p.getOrDefault("action", "");
        String answer;
        try {
            if (!data.apiKey.isEmpty() && !data.apiKey.equals(exchange.getRequestHeaders().getFirst("X-Api-Key"))) {
                throw new Failure(403, "Invalid API key");
            }
            answer = answer(action, p, document, exchange.getRequestHeaders().getFirst("Authorization"));
        } catch (Failure f) {
            answer = error(f.getMessage(), f.code);
        }
        sendXml(exchange, answer);
    }

    private static int indexOfCrLf(byte[] body) {
        for (int i = 0; i + 1 < body.length; i++) {
            if (body[i] == '\r' && body[i + 1] == '\n') return i;
        }
        return -1;
    }

    private String answer(String action, Map<String, String> p, byte[] document, String authorization) throws Failure {
        String username = p.getOrDefault("username", "");
        switch (action) {
            case "testconnection":
                if (data.legacy) break;
                return result("success");
            case "getreleaseconfig2":
                return "<result><releaseconfig2>" + xml(data.printMode()) + "</releaseconfig2></result>";
            case "getserverconfig": {
                StringBuilder s = new StringBuilder("<result><serverconfig>");
                synchronized (data.config) {
                    data.config.forEach((tag, value) -> s.append('<').append(tag).append('>').append(xml(value)).append("</").append(tag).append('>'));
                }
                return s.append("</serverconfig></result>").toString();
            }
            case "login": {
                if (data.legacy) break;
                StubData.User user = checkPassword(username, p.get("password"));
                return "<result><username>" + xml(user.name) + "</username>" + newTokens(user.name) + "</result>";
            }
            case "validateuser":
                checkPassword(username, p.get("password"));
                return result("success");
            case "validateusername": {
                StubData.User user = user(username);
                if (data.legacy) return result("success");
                // With MDM single sign-on the managed device's user name is enough to log in.
                boolean sso = Boolean.parseBoolean(data.config.get("mdmsso"));
                return "<result><username>" + xml(user.name) + "</username>" + (sso ? newTokens(user.name) : "") + "</result>";
            }
            case "getusernameforemail": {
                StubData.User user = data.userForEmail(p.getOrDefault("email", ""));
                if (user == null) throw new Failure(404, "Unknown e-mail: " + p.getOrDefault("email", ""));
                return result(user.name);
            }
            case "createuser":
                return createUser(username, p.getOrDefault("password", ""), p.getOrDefault("email", ""));
            case "refreshtokenforuser": {
                if (data.legacy) break;
                StubData.Token refresh = data.tokens.get(p.getOrDefault("refreshtoken", ""));
                if (refresh == null || !refresh.refresh) throw new Failure(401, "Invalid refresh token");
                return "<result><userToken>" + data.issueAccessToken(refresh.user) + "</userToken><refreshToken>"
                        + p.get("refreshtoken") + "</refreshToken><expiresIn>" + data.tokenLifeSeconds + "</expiresIn></result>";
            }
            case "logoutmobileauth":
                mobileAuthenticated.remove(username);
                data.revokeTokens(username);
                return result("success");
            case "authenticatemobilejob": {
                checkUser(authorizedUser(authorization), username);
                mobileAuthenticated.add(user(username).name);
                return result("success");
            }
            case "getuserbalance": {
                checkUser(authorizedUser(authorization), username);
                return result(user(username).balance);
            }
            case "getallprinters":
            case "getprintersformobile": {
                checkUser(authorizedUser(authorization), username);
                boolean mobileOnly = action.equals("getprintersformobile");
                StringBuilder s = new StringBuilder("<result><printers>");
                synchronized (data.printers) {
                    for (StubData.Printer printer : data.printers.values()) {
                        if (!mobileOnly || printer.mobile) s.append(printerXml(printer));
                    }
                }
                return s.append("</printers></result>").toString();
            }
            case "getprinter": {
                authorizedUser(authorization);
                // A scanned register address (eop://?ipid=...) comes whole; its ipid names the printer.
                String id = p.getOrDefault("printerid", "");
                Matcher ipid = Pattern.compile("[?&]ipid=([^&]*)").matcher(id);
                StubData.Printer printer = printer(id.startsWith("eop://") && ipid.find() ? ipid.group(1) : id);
                // Documents are submitted only to printers offered to mobile devices.
                if ("submit".equals(p.get("printcontext")) && !printer.mobile) throw new Failure(404, "Unknown printer: " + id);
                return "<result>" + printerXml(printer) + "</result>";
            }
            case "getprintjobsforusername":
            case "gethistoryprintjobsforusername": {
                checkUser(authorizedUser(authorization), username);
                boolean history = action.startsWith("gethistory");
                return jobsXml(j -> j.owner.equals(username) && j.history == history);
            }
            case "getprintjobsforreleasecode":
            case "gethistoryprintjobsforreleasecode": {
                boolean history = action.startsWith("gethistory");
                List<String> codes = Arrays.asList(p.getOrDefault("releasecode", "").split("\\s*,\\s*"));
                return jobsXml(j -> !j.releaseCode.isEmpty() && codes.contains(j.releaseCode) && j.history == history);
            }
            case "getpendingjobs": {
                String user = authorizedUser(authorization);
                return jobsXml(j -> !j.history && (user == null || j.owner.equals(user)));
            }
            case "printdocument":
            case "printurl":
                return print(action, p, document, authorization);
            case "printjobtoprinter": {
                StubData.Job job = job(p.get("jobid"), authorizedUser(authorization));
                if (job.history) throw new Failure(409, "Job already printed: " + job.id);
                job.printerId = printer(p.get("printerid")).id;
                applyOptions(job, p);
                job.history = true;
                job.status = StubData.STATUS_PRINTED;
                return result("success");
            }
            case "deleteprintjob":
                data.jobs.remove(job(p.get("jobid"), authorizedUser(authorization)));
                return result("success");
            default:
                break;
        }
        throw new Failure(400, "Unknown action: " + action);
    }

    private String print(String action, Map<String, String> p, byte[] document, String authorization) throws Failure {
        String user = authorizedUser(authorization);
        String username = p.getOrDefault("username", "");
        checkUser(user, username);
        StubData.Job job = new StubData.Job();
        job.id = data.newJobId();
        job.owner = user != null ? user : username;
        if (action.equals("printdocument")) {
            int size = Integer.parseInt(p.getOrDefault("binarysize", "-1"));
            job.document = size >= 0 && size < document.length ? Arrays.copyOf(document, size) : document;
            job.name = p.getOrDefault("filename", "");
            Matcher pages = PDF_PAGE.matcher(new String(job.document, StandardCharsets.ISO_8859_1));
            while (pages.find()) job.pages++;
            job.pages = Math.max(job.pages, 1);
        } else {
            job.type = StubData.TYPE_URL;
            job.url = p.getOrDefault("url", "");
            job.name = p.getOrDefault("jobtitle", "").isEmpty() ? job.url : p.get("jobtitle");
            job.pages = 1;
        }
        job.printerId = p.getOrDefault("printerid", "");
        applyOptions(job, p);
        if (data.printMode().equals("Privacy_ReleaseCode")) {
            job.releaseCode = data.randomDigits(6);
        }
        data.jobs.add(job);
        return result(job.releaseCode.isEmpty() ? "success" : job.releaseCode);
    }

    private String createUser(String username, String password, String email) throws Failure {
        if (!Boolean.parseBoolean(data.config.get("logincreateenabled"))) throw new Failure(403, "Creating users is disabled");
        if (email.isEmpty()) throw new Failure(400, "Missing parameter: email");
        if (data.userForEmail(email) != null) throw new Failure(409, "E-mail already in use: " + email);
        if ("AUTO".equals(data.config.get("logincreatemethod"))) {
            // The gateway makes the name from the e-mail and a password of its own.
            String base = email.replaceAll("@.*", "").replaceAll("[^A-Za-z0-9._-]", "");
            username = "guest-" + base;
            for (int i = 2; data.users.containsKey(username); i++) username = "guest-" + base + i;
            password = data.randomDigits(8);
        } else {
            if (username.isEmpty() || password.isEmpty()) throw new Failure(400, "Missing parameter: username or password");
            if (data.users.containsKey(username)) throw new Failure(409, "User already exists: " + username);
        }
        StubData.User user = new StubData.User();
        user.name = username;
        user.password = password;
        user.email = email;
        user.balance = "0.00";
        data.users.put(username, user);
        return "<result><username>" + xml(username) + "</username><password>" + xml(password) + "</password></result>";
    }

    private String newTokens(String user) {
        return "<userToken>" + data.issueAccessToken(user) + "</userToken><refreshToken>" + data.issueRefreshToken(user)
                + "</refreshToken><tokenLife>" + data.tokenLifeSeconds + "</tokenLife>";
    }

    /**
     * The user of the Bearer token, or null where no login is asked for (a legacy gateway, or a
     * print mode without authentication).
     */
    private String authorizedUser(String authorization) throws Failure {
        if (data.legacy || !data.isAuthMode()) return null;
        if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() == 7) {
            throw new Failure(401, "Missing token");
        }
        StubData.Token token = data.tokens.get(authorization.substring(7));
        if (token == null || !token.isValidAccess()) throw new Failure(401, "Invalid or expired token");
        return token.user;
    }

    private static void checkUser(String authorizedUser, String username) throws Failure {
        if (authorizedUser != null && !username.isEmpty() && !authorizedUser.equals(username)) {
            throw new Failure(403, "Token does not belong to user " + username);
        }
    }

    private StubData.User user(String username) throws Failure {
        StubData.User user = data.users.get(username);
        if (user == null) throw new Failure(404, "Unknown user: " + username);
        return user;
    }

    private StubData.User checkPassword(String username, String password) throws Failure {
        StubData.User user = user(username);
        if (!user.password.equals(password)) throw new Failure(401, "Wrong password");
        return user;
    }

    private StubData.Printer printer(String id) throws Failure {
        StubData.Printer printer = data.printers.get(id == null ? "" : id);
        if (printer == null) throw new Failure(404, "Unknown printer: " + id);
        return printer;
    }

    /** The job with this id; with a logged-in user only that user's own jobs. */
    private StubData.Job job(String id, String user) throws Failure {
        StubData.Job job = data.findJob(id == null ? "" : id);
        if (job == null || (user != null && !job.owner.equals(user))) throw new Failure(404, "Unknown job: " + id);
        return job;
    }

    private static void applyOptions(StubData.Job job, Map<String, String> p) {
        if (p.containsKey("copies")) job.copies = Integer.parseInt(p.get("copies"));
        if (p.containsKey("duplex")) job.duplex = Integer.parseInt(p.get("duplex"));
        if (p.containsKey("greyscale")) job.greyscale = Boolean.valueOf(p.get("greyscale"));
        if (p.containsKey("pagefrom")) job.pageFrom = Integer.parseInt(p.get("pagefrom"));
        if (p.containsKey("pageto")) job.pageTo = Integer.parseInt(p.get("pageto"));
    }

    private static String result(String text) {
        return "<result>" + xml(text) + "</result>";
    }

    private static String printerXml(StubData.Printer printer) {
        return "<printer><id>" + xml(printer.id) + "</id><name>" + xml(printer.name) + "</name><path>" + xml(printer.path)
                + "</path><group>" + xml(printer.group) + "</group></printer>";
    }

    private String jobsXml(Predicate<StubData.Job> filter) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder s = new StringBuilder("<result><jobs>");
        synchronized (data.jobs) {
            for (StubData.Job j : data.jobs) {
                if (!filter.test(j)) continue;
                s.append("<job><id>").append(xml(j.id)).append("</id><name>").append(xml(j.name))
                        .append("</name><pages>").append(j.pages).append("</pages><date>").append(format.format(j.date))
                        .append("</date><status>").append(j.status).append("</status><type>").append(j.type)
                        .append("</type><duplex>").append(j.duplex).append("</duplex><copies>").append(j.copies)
                        .append("</copies></job>");
            }
        }
        return s.append("</jobs></result>").toString();
    }
}
