// Stand-in for AWS, which can't be reached here: a loopback HTTP server for the calls this plug-in
// makes through the AWS SDK (STS GetCallerIdentity; SSO OIDC RegisterClient, StartDeviceAuthorization,
// CreateToken; SSO GetRoleCredentials, Logout). The SDK is pointed at it by its own endpoint setting,
// the system property aws.endpointUrl. It knows the access keys in access-keys.properties beside it,
// checks request signatures, and approves a device sign-in at once, standing in for the browser.
package awsstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import software.amazon.awssdk.protocols.jsoncore.JsonNode;

public class AwsStandIn {
    private static final Pattern AUTHORIZATION =
        Pattern.compile("Credential=([^/]+)/([^,]+), SignedHeaders=([^,]+), Signature=(\\w+)");
    private static final SecureRandom random = new SecureRandom();

    private record Identity(String secretKey, String arn) {
    }

    private final Map<String, Identity> identities = new ConcurrentHashMap<>();
    private final Map<String, String> clientSecrets = new ConcurrentHashMap<>();
    private final Map<String, String> deviceClients = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    private AwsStandIn() throws IOException {
        Properties keys = new Properties();
        try (InputStream in = AwsStandIn.class.getResourceAsStream("access-keys.properties")) {
            keys.load(in);
        }
        keys.forEach((key, value) -> {
            String[] secretAndArn = value.toString().split(" ");
            identities.put(key.toString(), new Identity(secretAndArn[0], secretAndArn[1]));
        });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static AwsStandIn start() throws IOException {
        return new AwsStandIn();
    }

    public String getEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        try {
            switch (path) {
                case "/" -> reply(exchange, 200, "text/xml", getCallerIdentity(exchange, body));
                case "/client/register" -> reply(exchange, 200, "application/json", registerClient());
                case "/device_authorization" -> reply(exchange, 200, "application/json", startDeviceAuthorization(json(body)));
                case "/token" -> reply(exchange, 200, "application/json", createToken(json(body)));
                case "/federation/credentials" -> reply(exchange, 200, "application/json", getRoleCredentials(exchange));
                case "/logout" -> {
                    String accessToken = bearerToken(exchange);
                    accessTokens.remove(accessToken);
                    refreshTokens.values().remove(accessToken);
                    reply(exchange, 200, "application/json", "{}");
                }
                default -> throw new ClientErrorException(404, "UnknownOperationException", "No operation at " + path);
            }
        } catch (ClientErrorException e) {
            if (path.equals("/")) {
                reply(exchange, e.status, "text/xml", "<ErrorResponse><Error><Type>Sender</Type><Code>" + e.type
                    + "</Code><Message>" + e.getMessage() + "</Message></Error><RequestId>" + token() + "</RequestId></ErrorResponse>");
            } else {
                exchange.getResponseHeaders().add("x-amzn-ErrorType", e.type);
                reply(exchange, e.status, "application/json", "{\"message\":\"" + e.getMessage() + "\"}");
            }
        }
    }

    private static class ClientErrorException extends Exception {
        private final int status;
        private final String type;

        ClientErrorException(int status, String type, String message) {
            super(message);
            this.status = status;
            this.type = type;
        }
    }

    private String getCallerIdentity(HttpExchange exchange, byte[] body) throws ClientErrorException {
        String form = URLDecoder.decode(new String(body, StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        // Only GetCallerIdentity is answered, with InvalidAction for anything else, whereas the
        // real STS serves many other actions.
        if (!form.contains("Action=GetCallerIdentity")) {
            throw new ClientErrorException(400, "InvalidAction", "Only GetCallerIdentity is served here");
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher matcher = AUTHORIZATION.matcher(authorization == null ? "" : authorization);
        Identity identity = matcher.find() ? identities.get(matcher.group(1)) : null;
        if (identity == null) {
            throw new ClientErrorException(403, "InvalidClientTokenId", "The security token included in the request is invalid.");
        }
        // Only the signature value is compared: the age of X-Amz-Date and the region and service
        // in the scope are not checked, and no session token is needed even for the ASIA keys
        // issued below, while real AWS checks all of these.
        if (!matcher.group(4).equals(signature(exchange, body, identity.secretKey(), matcher.group(2), matcher.group(3)))) {
            throw new ClientErrorException(403, "SignatureDoesNotMatch",
                "The request signature we calculated does not match the signature you provided.");
        }
        // The real STS reply also carries a UserId element and response metadata; this one has
        // only Arn and Account.
        return "<GetCallerIdentityResponse><GetCallerIdentityResult><Arn>" + identity.arn() + "</Arn><Account>"
            + identity.arn().split(":")[4] + "</Account></GetCallerIdentityResult></GetCallerIdentityResponse>";
    }

    /**
     * Signature Version 4 of the request, computed with the identity's secret key.
     */
    private static String signature(HttpExchange exchange, byte[] body, String secretKey, String scope, String signedHeaders) {
        // The raw query is used as is, not sorted and re-encoded as the AWS canonical request
        // requires, so signatures agree only for queries already in that form.
        StringBuilder canonical = new StringBuilder(exchange.getRequestMethod()).append('\n')
            .append(exchange.getRequestURI().getRawPath()).append('\n')
            .append(exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery()).append('\n');
        for (String name : signedHeaders.split(";")) {
            canonical.append(name).append(':')
                .append(String.join(",", exchange.getRequestHeaders().get(name)).trim()).append('\n');
        }
        canonical.append('\n').append(signedHeaders).append('\n').append(sha256(body));
        String stringToSign = "AWS4-HMAC-SHA256\n" + exchange.getRequestHeaders().getFirst("X-Amz-Date") + "\n" + scope + "\n"
            + sha256(canonical.toString().getBytes(StandardCharsets.UTF_8));
        try {
            byte[] key = ("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8);
            for (String part : scope.split("/")) {
                key = hmac(key, part);
            }
            return HexFormat.of().formatHex(hmac(key, stringToSign));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, String data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String registerClient() {
        String clientId = token();
        clientSecrets.put(clientId, token());
        long now = System.currentTimeMillis() / 1000;
        return "{\"clientId\":\"" + clientId + "\",\"clientSecret\":\"" + clientSecrets.get(clientId)
            + "\",\"clientIdIssuedAt\":" + now + ",\"clientSecretExpiresAt\":" + (now + 86400) + "}";
    }

    private String startDeviceAuthorization(Map<String, JsonNode> request) throws ClientErrorException {
        String clientId = authenticateClient(request);
        String deviceCode = token();
        String userCode = token().substring(0, 8).toUpperCase();
        deviceClients.put(deviceCode, clientId);
        String verificationUri = getEndpoint() + "/device";
        return "{\"deviceCode\":\"" + deviceCode + "\",\"userCode\":\"" + userCode + "\",\"verificationUri\":\"" + verificationUri
            + "\",\"verificationUriComplete\":\"" + verificationUri + "?user_code=" + userCode + "\",\"expiresIn\":600,\"interval\":1}";
    }

    private String createToken(Map<String, JsonNode> request) throws ClientErrorException {
        String clientId = authenticateClient(request);
        boolean granted = switch (text(request, "grantType")) {
            case "refresh_token" -> refreshTokens.containsKey(text(request, "refreshToken"))
                && accessTokens.remove(refreshTokens.remove(text(request, "refreshToken")));
            case "urn:ietf:params:oauth:grant-type:device_code" -> clientId.equals(deviceClients.remove(text(request, "deviceCode")));
            default -> false;
        };
        if (!granted) {
            throw new ClientErrorException(400, "InvalidGrantException", "The grant is invalid or was already used");
        }
        String accessToken = token();
        String refreshToken = token();
        accessTokens.add(accessToken);
        refreshTokens.put(refreshToken, accessToken);
        return "{\"accessToken\":\"" + accessToken + "\",\"tokenType\":\"Bearer\",\"expiresIn\":28800,\"refreshToken\":\""
            + refreshToken + "\"}";
    }

    private String authenticateClient(Map<String, JsonNode> request) throws ClientErrorException {
        String clientId = text(request, "clientId");
        if (clientId == null || !clientSecrets.getOrDefault(clientId, "").equals(text(request, "clientSecret"))) {
            throw new ClientErrorException(400, "InvalidClientException", "The client is not registered");
        }
        return clientId;
    }

    /**
     * Role credentials that STS then knows as the assumed role.
     */
    private String getRoleCredentials(HttpExchange exchange) throws ClientErrorException {
        bearerToken(exchange);
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getQuery().split("&")) {
            query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        String accessKeyId = "ASIA" + token().substring(0, 16).toUpperCase();
        // Any account ID and role name are accepted here, while the real GetRoleCredentials
        // refuses roles the signed-in user may not use.
        Identity identity = new Identity(token(), "arn:aws:sts::" + query.get("account_id") + ":assumed-role/"
            + query.get("role_name") + "/sso-user");
        identities.put(accessKeyId, identity);
        return "{\"roleCredentials\":{\"accessKeyId\":\"" + accessKeyId + "\",\"secretAccessKey\":\"" + identity.secretKey()
            + "\",\"sessionToken\":\"" + token() + "\",\"expiration\":" + (System.currentTimeMillis() + 3600_000) + "}}";
    }

    private String bearerToken(HttpExchange exchange) throws ClientErrorException {
        String accessToken = exchange.getRequestHeaders().getFirst("x-amz-sso_bearer_token");
        if (accessToken == null || !accessTokens.contains(accessToken)) {
            throw new ClientErrorException(401, "UnauthorizedException", "Session token not found or invalid");
        }
        return accessToken;
    }

    private static Map<String, JsonNode> json(byte[] body) {
        return JsonNode.parser().parse(body).asObject();
    }

    private static String text(Map<String, JsonNode> request, String name) {
        JsonNode node = request.get(name);
        return node == null || node.isNull() ? null : node.asString();
    }

    private static String token() {
        byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
