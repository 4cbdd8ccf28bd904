// Stand-in for the carrier billing API and the payment-record endpoint that OkHTTPClient posts to.
// They are a billing service, so this is a plain HTTP server on 127.0.0.1 that answers unpaid: a PIN
// request prints the PIN to the output (standing for the SMS), a verified subscriber stays
// "INITIAL CHARGING PENDING" until a test's own call to markPaid, and nothing else marks it paid.
package billing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BillingServer {
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    // referenceNo -> {tel, pin}
    private final Map<String, String[]> pinRequests = new ConcurrentHashMap<>();
    private final Map<String, String> pinsSent = new ConcurrentHashMap<>();
    // subscriberId -> subscriptionStatus
    private final Map<String, String> subscriptions = new ConcurrentHashMap<>();
    // email -> the recorded payment form
    private final Map<String, Map<String, String>> payments = new ConcurrentHashMap<>();

    /** Listens on 127.0.0.1 at port, or at a free port for 0. */
    public BillingServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        pointAppHere();
    }

    /** Points OkHTTPClient's addresses at this server, through its system properties. */
    public void pointAppHere() {
        System.setProperty("billing.api_url", "http://127.0.0.1:" + port() + "/");
        System.setProperty("billing.sub_url", "http://127.0.0.1:" + port() + "/newrecover.php");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The PIN last sent by "SMS" to tel, or null. */
    public String pinSentTo(String tel) {
        return pinsSent.get(tel);
    }

    /** For a test's own call only: the subscriber's charge went through. */
    public void markPaid(String subscriberId) {
        subscriptions.replace(subscriberId, "REGISTERED");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        JSONObject reply = new JSONObject();
        try {
            switch (path) {
                case "/subscribenew":
                case "/mobinew":
                    requestPin(new JSONObject(body), reply);
                    break;
                case "/verifynew":
                case "/mobiverifynew":
                    verify(new JSONObject(body), reply);
                    break;
                case "/statusnew":
                case "/mobistatusnew":
                    status(new JSONObject(body), reply);
                    break;
                case "/newrecover.php":
                    record(formFields(exchange.getRequestHeaders().getFirst("Content-Type"), body), reply);
                    break;
                default:
                    send(exchange, 404, "{\"statusCode\":\"E1404\",\"statusDetail\":\"Not found\"}");
                    return;
            }
        } catch (JSONException e) {
            send(exchange, 400, "{\"statusCode\":\"E1312\",\"statusDetail\":\"Request is invalid\"}");
            return;
        }
        send(exchange, 200, reply.toString());
    }

    private void requestPin(JSONObject request, JSONObject reply) throws JSONException {
        String tel = request.getString("subscriberId");
        String pin = String.format("%06d", random.nextInt(1000000));
        String referenceNo = UUID.randomUUID().toString();
        pinRequests.put(referenceNo, new String[]{tel, pin});
        pinsSent.put(tel, pin);
        System.out.println("SMS to " + tel + ": your PIN is " + pin);
        reply.put("statusCode", "S1000").put("statusDetail", "Success").put("referenceNo", referenceNo);
    }

    private void verify(JSONObject request, JSONObject reply) throws JSONException {
        String[] pinRequest = pinRequests.get(request.getString("referenceNo"));
        if (pinRequest == null || !pinRequest[1].equals(request.getString("otp"))) {
            reply.put("statusCode", "E1850").put("statusDetail", "Invalid PIN");
            return;
        }
        pinRequests.remove(request.getString("referenceNo"));
        String subscriberId = "sub:" + UUID.randomUUID();
        subscriptions.put(subscriberId, "INITIAL CHARGING PENDING");
        reply.put("statusCode", "S1000").put("statusDetail", "Success").put("subscriberId", subscriberId)
                .put("subscriptionStatus", "INITIAL CHARGING PENDING");
    }

    private void status(JSONObject request, JSONObject reply) throws JSONException {
        String subscriptionStatus = subscriptions.get(request.getString("subscribId"));
        if (subscriptionStatus == null) {
            reply.put("statusCode", "E1325").put("statusDetail", "Subscriber not found");
            return;
        }
        reply.put("statusCode", "S1000").put("statusDetail", "Success").put("subscriptionStatus", subscriptionStatus);
    }

    private void record(Map<String, String> form, JSONObject reply) throws JSONException {
        if (form.containsKey("get_email")) {
            reply.put("exists", payments.containsKey(form.get("get_email")));
        } else if (form.containsKey("email")) {
            payments.put(form.get("email"), form);
            reply.put("success", true);
        } else {
            throw new JSONException("no email");
        }
    }

    /** The fields of a multipart/form-data body. */
    private static Map<String, String> formFields(String contentType, String body) {
        Map<String, String> fields = new HashMap<>();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) {
            return fields;
        }
        for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (split >= 0 && name.find() && name.start() < split) {
                String value = part.substring(split + 4);
                fields.put(name.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
            }
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
