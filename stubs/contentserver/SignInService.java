/*
 * Stand-in for the publisher's sign-in service (the "Authorisation" entry's Endpoint), for this build: it knows no
 * accounts, so it refuses every credential. A sign-in (sign_in) is answered with the refusal, a store purchase
 * exchanged for credentials (store_credentials) as unverified, and every call that needs a signed-in account
 * (renew_token, verify_subscription, edition_credentials) with an unknown-token error; an unknown method is a 404. Parameters are read from the query or from a form-encoded POST body. Answers are the
 * XML the app reads: <error status=".." message=".."/>.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SignInService {

    public static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String method = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> parameters = parameters(exchange.getRequestURI().getRawQuery());
            parameters.putAll(parameters(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));

            String answer;
            switch (method) {
                case "sign_in":
                    String user = parameters.getOrDefault("username", "");
                    answer = user.isEmpty()
                        ? error("MissingCredentials", "No user name was given.")
                        : error("InvalidCredentials", "The user name or password for " + user + " was not accepted.");
                    break;
                case "store_credentials":
                    answer = error("UnknownPurchase", "The store purchase of " + parameters.getOrDefault("sku", "") + " could not be verified.");
                    break;
                case "renew_token":
                case "verify_subscription":
                case "edition_credentials":
                    answer = error("InvalidToken", "The token " + parameters.getOrDefault("token", "") + " is not known.");
                    break;
                default:
                    exchange.sendResponseHeaders(404, -1);
                    return;
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/xml");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static Map<String, String> parameters(String encoded) {
        Map<String, String> parameters = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
                String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
                parameters.put(name, value);
            }
        }
        return parameters;
    }

    private static String error(String status, String message) {
        return "<error status=\"" + status + "\" message=\"" + escaped(message) + "\"/>";
    }

    private static String escaped(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
