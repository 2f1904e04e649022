/*
 * Plays the cloud end of the app on 127.0.0.1. HTTPS requests are routed by Host header and path
 * to Cognito, SNS or thing-shadow answers; /mqtt is piped to the embedded broker, where one MQTT
 * client per meter passes each command to answer() on a single thread and publishes the reply.
 * Request signatures are never checked here, whereas AWS rejects a request whose signature does
 * not verify.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.moquette.broker.Server;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN, not the product: the AWS cloud the app talks to (Cognito sign-in, the IoT thing shadow
 * and MQTT, SNS), for runs and tests on this machine. It serves HTTPS on 127.0.0.1:443 with the key
 * named by -Djavax.net.ssl.trustStore; -Djdk.net.hosts.file points the AWS host names here. The
 * WebSocket upgrade on /mqtt is handed on to a moquette broker, where the simulated meters listen on
 * "<name>: publish to device" and answer on "<name>: publish to host".
 */
public class CloudStandIn {
    public static final String ENDPOINT = "a1standin.iot.us-east-1.amazonaws.com";
    public static final String TOPIC_ARN = "arn:aws:sns:us-east-1:000000000000:power_alert_notify";
    private static final int MQTT_PORT = 18830;
    private static final int WEBSOCKET_PORT = 18831;
    private static final Pattern SHADOW = Pattern.compile("/things/([^/?]+)/shadow");

    public final Meter[] meters;
    public final List<String> subscriptions = Collections.synchronizedList(new ArrayList<>());
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, JsonObject> shadows = new HashMap<>();
    private final Server broker = new Server();
    private final List<MqttClient> clients = new ArrayList<>();
    private final ExecutorService answers = Executors.newSingleThreadExecutor();
    private final ServerSocket https;
    private volatile boolean running = true;

    public CloudStandIn(Meter... meters) throws Exception {
        this.meters = meters;
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", String.valueOf(MQTT_PORT));
        config.setProperty("websocket_port", String.valueOf(WEBSOCKET_PORT));
        config.setProperty("allow_anonymous", "true");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        broker.startServer(config);
        for (Meter meter : meters) listen(meter);

        KeyStore keys = KeyStore.getInstance("JKS");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        https = tls.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::accept, "cloud-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws Exception {
        running = false;
        https.close();
        for (MqttClient client : clients) client.disconnect();
        answers.shutdown();
        broker.stopServer();
    }

    /** The thing shadow: state.desired.deviceList.<meter name> for every meter. */
    public synchronized JsonObject shadow(String thing) {
        // A thing with no stored shadow gets one built from the meters on first read. AWS IoT
        // instead answers a read of a missing shadow with 404.
        return shadows.computeIfAbsent(thing, name -> {
            JsonObject list = new JsonObject();
            for (Meter meter : meters) {
                JsonObject entry = new JsonObject();
                entry.addProperty("deviceAddress", meter.addressText());
                entry.addProperty("firmwareVersion", meter.firmware[0] + "." + meter.firmware[1] + "." + meter.firmware[2]);
                entry.add("historyData", new Gson().toJsonTree(meter.history));
                list.add(meter.name, entry);
            }
            JsonObject desired = new JsonObject();
            desired.add("deviceList", list);
            JsonObject state = new JsonObject();
            state.add("desired", desired);
            JsonObject document = new JsonObject();
            document.add("state", state);
            return document;
        });
    }

    // Objects merge key by key; anything else (arrays too) replaces.
    private static void merge(JsonObject into, JsonObject update) {
        for (Map.Entry<String, JsonElement> entry : update.entrySet()) {
            JsonElement old = into.get(entry.getKey());
            if (old != null && old.isJsonObject() && entry.getValue().isJsonObject()) {
                merge(old.getAsJsonObject(), entry.getValue().getAsJsonObject());
            } else {
                // A null in the update is stored as a JSON null here, while AWS IoT deletes a
                // shadow key that is updated to null.
                into.add(entry.getKey(), entry.getValue());
            }
        }
    }

    private void listen(Meter meter) throws Exception {
        MqttClient client = new MqttClient("tcp://127.0.0.1:" + MQTT_PORT, meter.name.replace("-", ""), new MemoryPersistence());
        client.connect();
        client.subscribe(meter.name + ": publish to device", (topic, message) -> {
            String text = new String(message.getPayload(), StandardCharsets.UTF_8);
            received.add(meter.name + " " + text);
            answers.execute(() -> {
                try {
                    String reply = answer(meter, JsonParser.parseString(text).getAsJsonObject()
                            .getAsJsonObject("state").getAsJsonObject("desired"));
                    if (reply != null) {
                        client.publish(meter.name + ": publish to host",
                                new MqttMessage(("{\"state\":{\"desired\":" + reply + "}}").getBytes(StandardCharsets.UTF_8)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        });
        clients.add(client);
    }

    private static String data(String key, int[] values) {
        return "{\"" + key + "\":{\"reply\":{\"data\":" + new Gson().toJson(values.length == 0 ? new int[]{-1} : values) + "}}}";
    }

    private static String reply(String key, int value) {
        return "{\"" + key + "\":{\"reply\":" + value + "}}";
    }

    /** The meter's answer to one command of CloudControlActivity or CloudGroupActivity. */
    static String answer(Meter meter, JsonObject desired) {
        synchronized (meter) {
            if (desired.has("authentication")) {
                return "{\"relayOn\":{\"status\":" + new Gson().toJson(meter.relays) + "}}";
            } else if (desired.has("realView")) {
                return data("realView", meter.live);
            } else if (desired.has("historyData")) {
                return data("historyData", meter.history);
            } else if (desired.has("latest60min")) {
                return data("latest60min", meter.latest60);
            } else if (desired.has("relayOn")) {
                JsonObject relayOn = desired.getAsJsonObject("relayOn");
                if (relayOn.has("action")) {
                    JsonArray action = relayOn.getAsJsonArray("action");
                    int relay = action.get(1).getAsInt();
                    int state = meter.switchRelay(relay, action.get(0).getAsInt());
                    return "{\"relayOn\":{\"report\":[" + state + "," + relay + "]}}";
                }
                return reply("relayOn", meter.switchRelay(0, relayOn.get("notify").getAsInt()));
            } else if (desired.has("reset")) {
                meter.reset();
                return reply("reset", 1);
            } else if (desired.has("restore")) {
                meter.restore();
                return reply("restore", 1);
            } else if (desired.has("timer")) {
                meter.cloudTimer = new Gson().fromJson(desired.getAsJsonObject("timer").getAsJsonObject("notify").get("data"), int[].class);
                return reply("timer", 1);
            } else if (desired.has("restart")) {
                meter.restarts++;
                return reply("restart", 1);
            } else if (desired.has("mailAddress") || desired.has("warningWatt")) {
                String key = desired.has("mailAddress") ? "mailAddress" : "warningWatt";
                meter.alert = new Gson().fromJson(desired.getAsJsonObject(key).get("notify"), String[].class);
                return reply(key, 1);
            }
            return null;
        }
    }

    private void accept() {
        while (running) {
            try {
                Socket socket = https.accept();
                Thread thread = new Thread(() -> serve(socket), "cloud-stand-in-request");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) throw new IOException("closed");
            if (b != '\r') line.write(b);
        }
        return line.toString("ISO-8859-1");
    }

    private void serve(Socket socket) {
        try (Socket closing = socket) {
            InputStream in = socket.getInputStream();
            String[] request = readLine(in).split(" ");
            List<String> headLines = new ArrayList<>();
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                headLines.add(line);
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            if (request[1].startsWith("/mqtt")) {
                handOn(socket, headLines);
                return;
            }
            byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
            for (int read = 0; read < body.length; ) read += Math.max(0, in.read(body, read, body.length - read));
            String text = new String(body, StandardCharsets.UTF_8);
            String host = headers.getOrDefault("host", "");
            Matcher shadow = SHADOW.matcher(request[1]);
            if (host.startsWith("cognito-identity.")) {
                respond(socket, "application/x-amz-json-1.1", cognito(headers.get("x-amz-target")));
            } else if (host.startsWith("sns.")) {
                respond(socket, "text/xml", sns(text));
            } else if (shadow.find()) {
                JsonObject document;
                synchronized (this) {
                    document = shadow(shadow.group(1));
                    if (request[0].equals("POST")) merge(document, JsonParser.parseString(text).getAsJsonObject());
                    // Both GET and POST return the whole merged document. AWS IoT answers an
                    // update with the accepted state plus metadata, version and timestamp.
                    text = document.toString();
                }
                respond(socket, "application/json", text);
            } else {
                socket.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            }
        } catch (IOException e) {
            // the caller went away
        }
    }

    private static void respond(Socket socket, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + bytes.length
                + "\r\nx-amzn-RequestId: " + UUID.randomUUID() + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    // Any pool gets an identity, and any identity short-lived credentials.
    private static String cognito(String target) {
        String identity = "us-east-1:00000000-0000-0000-0000-000000000001";
        if (target != null && target.endsWith("GetCredentialsForIdentity")) {
            long expiry = System.currentTimeMillis() / 1000 + 3600;
            return "{\"IdentityId\":\"" + identity + "\",\"Credentials\":{\"AccessKeyId\":\"STANDINKEY\","
                    + "\"SecretKey\":\"standin-secret\",\"SessionToken\":\"standin-token\",\"Expiration\":" + expiry + "}}";
        }
        return "{\"IdentityId\":\"" + identity + "\"}";
    }

    private String sns(String form) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String meta = "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata>";
        if ("Subscribe".equals(fields.get("Action"))) {
            subscriptions.add(fields.get("Protocol") + ":" + fields.get("Endpoint") + " -> " + fields.get("TopicArn"));
            return "<SubscribeResponse xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\"><SubscribeResult>"
                    + "<SubscriptionArn>pending confirmation</SubscriptionArn></SubscribeResult>" + meta + "</SubscribeResponse>";
        }
        // Any SNS action other than Subscribe gets this ListTopics reply with one fixed topic,
        // whereas SNS itself answers each action on its own terms.
        return "<ListTopicsResponse xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\"><ListTopicsResult><Topics>"
                + "<member><TopicArn>" + TOPIC_ARN + "</TopicArn></member></Topics></ListTopicsResult>" + meta + "</ListTopicsResponse>";
    }

    // The WebSocket carries MQTT to the broker; the signed query is the stand-in's to ignore.
    private static void handOn(Socket socket, List<String> headLines) throws IOException {
        try (Socket broker = new Socket("127.0.0.1", WEBSOCKET_PORT)) {
            StringBuilder head = new StringBuilder("GET /mqtt HTTP/1.1\r\n");
            for (String line : headLines) head.append(line).append("\r\n");
            broker.getOutputStream().write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            Thread back = new Thread(() -> pipe(broker, socket), "cloud-stand-in-mqtt");
            back.setDaemon(true);
            back.start();
            pipe(socket, broker);
        }
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // one side closed
        } finally {
            try {
                to.close();
                from.close();
            } catch (IOException ignored) {
                // closed already
            }
        }
    }
}
