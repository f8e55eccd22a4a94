// Stand-in for the gateway's OAuth / OpenID Connect sign-in provider, issuer
// https://<host>:7400/oauth/v1: discovery document, authorization endpoint (signs in a user of
// StubData with username and password parameters, or through a small form, and redirects with a
// code), token endpoint (authorization_code with PKCE, and refresh_token grants; ID token signed
// RS256 with the stand-ins' key and carrying preferred_username), JWKS and end-session endpoint.
// Its access tokens live in StubData.tokens, so the stand-in gateway accepts them.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class OAuthStub extends StubServer {

    public static final int DEFAULT_PORT = 7400;
    public static final String CLIENT_ID = "mobile-application";
    private static final String PATH = "/oauth/v1";

    /** An authorization code waiting to be redeemed at the token endpoint. */
    private static class Grant {
        String user, redirectUri, nonce, codeChallenge, codeChallengeMethod;
    }

    private final Map<String, Grant> codes = new HashMap<>();
    private final PrivateKey signingKey;
    private final RSAPublicKey publicKey;

    public OAuthStub(StubData data) throws IOException {
        super(data);
        try (InputStream in = java.nio.file.Files.newInputStream(data.folder.resolve(KEYSTORE_FILE))) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
            String alias = keyStore.aliases().nextElement();
            signingKey = (PrivateKey) keyStore.getKey(alias, KEYSTORE_PASSWORD.toCharArray());
            publicKey = (RSAPublicKey) keyStore.getCertificate(alias).getPublicKey();
        } catch (Exception e) {
            throw new IOException("Cannot load " + KEYSTORE_FILE + ": " + e.getMessage(), e);
        }
    }

    @Override
    protected String path() {
        return PATH;
    }

    @Override
    protected void handle(HttpExchange exchange, byte[] body) throws IOException {
        String issuer = "https://" + exchange.getRequestHeaders().getFirst("Host") + PATH;
        Map<String, String> p = parseForm(exchange.getRequestURI().getRawQuery());
        String form = new String(body, StandardCharsets.UTF_8);
        p.putAll(parseForm(form.contains("\r\n") ? form.substring(0, form.indexOf("\r\n")) : form));
        switch (exchange.getRequestURI().getPath().substring(PATH.length())) {
            case "/.well-known/openid-configuration":
                send(exchange, 200, "application/json", "{\"issuer\":" + json(issuer)
                        + ",\"authorization_endpoint\":" + json(issuer + "/authorize")
                        + ",\"token_endpoint\":" + json(issuer + "/token")
                        + ",\"end_session_endpoint\":" + json(issuer + "/logout")
                        + ",\"jwks_uri\":" + json(issuer + "/jwks")
                        + ",\"response_types_supported\":[\"code\"],\"subject_types_supported\":[\"public\"]"
                        + ",\"id_token_signing_alg_values_supported\":[\"RS256\"]"
                        + ",\"grant_types_supported\":[\"authorization_code\",\"refresh_token\"]}");
                return;
            case "/jwks":
                send(exchange, 200, "application/json", "{\"keys\":[{\"kty\":\"RSA\",\"use\":\"sig\",\"alg\":\"RS256\",\"kid\":\"stubs\",\"n\":"
                        + json(base64Url(publicKey.getModulus())) + ",\"e\":" + json(base64Url(publicKey.getPublicExponent())) + "}]}");
                return;
            case "/authorize":
                authorize(exchange, p);
                return;
            case "/token":
                token(exchange, p, issuer);
                return;
            case "/logout": {
                // Signs the user of the ID token hint out of every session, then goes back to the app.
                String hint = p.getOrDefault("id_token_hint", "");
                // The hint's signature, issuer and expiry are not checked. Only its sub claim is
                // read, and every token of that user is then dropped.
                String sub = claim(hint, "sub");
                if (sub != null) data.revokeTokens(sub);
                String target = p.get("post_logout_redirect_uri");
                if (target == null) {
                    send(exchange, 200, "text/plain", "Signed out");
                } else {
                    redirect(exchange, target, p.containsKey("state") ? "state=" + enc(p.get("state")) : "");
                }
                return;
            }
            default:
                send(exchange, 404, "text/plain", "Not found");
        }
    }

    private void authorize(HttpExchange exchange, Map<String, String> p) throws IOException {
        // Any redirect_uri is accepted for this client and none is matched against a registered
        // list, whereas OAuth 2.0 providers compare the redirect URI with those registered for the
        // client.
        if (!CLIENT_ID.equals(p.get("client_id")) || !"code".equals(p.get("response_type")) || p.get("redirect_uri") == null) {
            send(exchange, 400, "text/plain", "Unknown client, response type other than code, or no redirect_uri");
            return;
        }
        String username = p.get("username");
        StubData.User user = username == null ? null : data.users.get(username);
        // The user name and password are read straight from the request parameters, query or form,
        // so a client can sign in without the form. No sign-in session is kept, so each
        // authorization request must carry the credentials again.
        if (user == null || !user.password.equals(p.get("password"))) {
            // The sign-in form posts the request's parameters back with the user's name and password.
            StringBuilder html = new StringBuilder("<html><body><form method=\"post\">");
            if (username != null) html.append("<p>Wrong user name or password</p>");
            for (Map.Entry<String, String> e : p.entrySet()) {
                if (e.getKey().equals("username") || e.getKey().equals("password")) continue;
                html.append("<input type=\"hidden\" name=\"").append(xml(e.getKey())).append("\" value=\"")
                        .append(xml(e.getValue()).replace("\"", "&quot;")).append("\">");
            }
            html.append("User name <input name=\"username\"> Password <input name=\"password\" type=\"password\">")
                    .append("<input type=\"submit\" value=\"Sign in\"></form></body></html>");
            send(exchange, 200, "text/html; charset=UTF-8", html.toString());
            return;
        }
        Grant grant = new Grant();
        grant.user = user.name;
        grant.redirectUri = p.get("redirect_uri");
        grant.nonce = p.get("nonce");
        grant.codeChallenge = p.get("code_challenge");
        grant.codeChallengeMethod = p.getOrDefault("code_challenge_method", "plain");
        String code = data.randomToken();
        codes.put(code, grant);
        redirect(exchange, grant.redirectUri, "code=" + enc(code) + (p.containsKey("state") ? "&state=" + enc(p.get("state")) : ""));
    }

    private void token(HttpExchange exchange, Map<String, String> p, String issuer) throws IOException {
        String grantType = p.getOrDefault("grant_type", "");
        String user;
        String nonce = null;
        String refreshToken;
        if (!CLIENT_ID.equals(p.get("client_id"))) {
            tokenError(exchange, "invalid_client", "Unknown client");
            return;
        }
        if (grantType.equals("authorization_code")) {
            Grant grant = codes.remove(p.getOrDefault("code", ""));
            if (grant == null || !grant.redirectUri.equals(p.get("redirect_uri")) || !pkceMatches(grant, p.get("code_verifier"))) {
                tokenError(exchange, "invalid_grant", "Unknown or used code, other redirect_uri, or wrong code_verifier");
                return;
            }
            user = grant.user;
            nonce = grant.nonce;
            refreshToken = data.issueRefreshToken(user);
        } else if (grantType.equals("refresh_token")) {
            // The refresh grant returns the same refresh token rather than a new one. That token
            // has no expiry, and /logout revokes it.
            refreshToken = p.getOrDefault("refresh_token", "");
            StubData.Token token = data.tokens.get(refreshToken);
            if (token == null || !token.refresh) {
                tokenError(exchange, "invalid_grant", "Invalid refresh token");
                return;
            }
            user = token.user;
        } else {
            tokenError(exchange, "unsupported_grant_type", "Unsupported grant type: " + grantType);
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        String claims = "{\"iss\":" + json(issuer) + ",\"sub\":" + json(user) + ",\"aud\":" + json(CLIENT_ID)
                + ",\"azp\":" + json(CLIENT_ID) + ",\"iat\":" + now + ",\"exp\":" + (now + data.tokenLifeSeconds)
                + (nonce != null ? ",\"nonce\":" + json(nonce) : "") + ",\"preferred_username\":" + json(user) + "}";
        send(exchange, 200, "application/json", "{\"access_token\":" + json(data.issueAccessToken(user))
                + ",\"token_type\":\"Bearer\",\"expires_in\":" + data.tokenLifeSeconds
                + ",\"refresh_token\":" + json(refreshToken) + ",\"id_token\":" + json(signedJwt(claims)) + "}");
    }

    private static boolean pkceMatches(Grant grant, String verifier) {
        if (grant.codeChallenge == null) return true;
        if (verifier == null) return false;
        // Any code_challenge_method other than S256 is compared as plain. RFC 7636 defines only
        // plain and S256 and has the authorization endpoint reject other methods with
        // invalid_request.
        if (grant.codeChallengeMethod.equals("S256")) {
            try {
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
                return Base64.getUrlEncoder().withoutPadding().encodeToString(hash).equals(grant.codeChallenge);
            } catch (Exception e) {
                return false;
            }
        }
        return verifier.equals(grant.codeChallenge);
    }

    private String signedJwt(String claims) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String signingInput = b64.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\",\"kid\":\"stubs\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8));
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(signingKey);
            signature.update(signingInput.getBytes(StandardCharsets.US_ASCII));
            return signingInput + "." + b64.encodeToString(signature.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A string claim of a JWT's payload, read without a JSON library; null when absent. */
    private static String claim(String jwt, String name) {
        String[] parts = jwt.split("\\.");
        if (parts.length < 2) return null;
        String payload;
        try {
            payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(payload);
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : null;
    }

    private static void tokenError(HttpExchange exchange, String error, String description) throws IOException {
        send(exchange, 400, "application/json", "{\"error\":" + json(error) + ",\"error_description\":" + json(description) + "}");
    }

    private static void redirect(HttpExchange exchange, String target, String query) throws IOException {
        exchange.getResponseHeaders().set("Location", query.isEmpty() ? target : target + (target.contains("?") ? "&" : "?") + query);
        exchange.sendResponseHeaders(302, -1);
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String base64Url(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
