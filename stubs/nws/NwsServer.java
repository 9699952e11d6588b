// Stand-in for the National Weather Service API (api.weather.gov), which can't be reached here. It answers
// the one request NwsParser makes, GET /points/{lat},{lon}/forecast/hourly, over HTTPS on 127.0.0.1:443
// with a self-signed certificate for api.weather.gov, from the rows of a small forecast table.
// Run alone: java stubs/nws/NwsServer.java [table.csv]
package nws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class NwsServer {
    /** Made with the JDK's keytool when missing; the app's JVM trusts it through javax.net.ssl.trustStore. */
    public static final Path KEYSTORE = Path.of("target", "nws.p12");
    static final char[] PASSWORD = "changeit".toCharArray();
    static final int HOURS = 48;

    final List<String[]> rows;
    HttpsServer server;

    public NwsServer(Path table) throws IOException {
        rows = Files.readAllLines(table).stream().skip(1).filter(l -> !l.isBlank()).map(l -> l.split(",")).toList();
    }

    public static void main(String[] args) throws Exception {
        new NwsServer(Path.of(args.length > 0 ? args[0] : "stubs/nws/forecast.csv")).start();
        System.out.println("NWS stand-in listening on https://127.0.0.1:443");
    }

    public NwsServer start() throws Exception {
        makeKeystore();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    static void makeKeystore() throws IOException, InterruptedException {
        if (Files.exists(KEYSTORE)) {
            return;
        }
        Files.createDirectories(KEYSTORE.getParent());
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "api.weather.gov", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=api.weather.gov",
                "-ext", "SAN=dns:api.weather.gov", "-storetype", "PKCS12", "-keystore", KEYSTORE.toString(),
                "-storepass", new String(PASSWORD)).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        String body = null;
        // "", "points", "{lat},{lon}", "forecast", "hourly"
        if (exchange.getRequestMethod().equals("GET") && parts.length == 5 && parts[1].equals("points")
                && parts[3].equals("forecast") && parts[4].equals("hourly")) {
            String[] point = parts[2].split(",");
            try {
                double lat = Double.parseDouble(point[0]);
                double lon = Double.parseDouble(point[1]);
                if (point.length == 2 && Math.abs(lat) <= 90 && Math.abs(lon) <= 180) {
                    // The stub gives every in-range point the same table-driven forecast, unlike
                    // the National Weather Service, which answers with the forecast for the point
                    // asked.
                    body = forecast(ZonedDateTime.now());
                }
            } catch (RuntimeException e) {
                // Not a point: answered below as not found.
            }
        }
        byte[] bytes = (body != null ? body : "{\"status\":404,\"title\":\"Not Found\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/geo+json");
        exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** 48 hourly periods from the next whole hour, the table's rows taken in turn. */
    String forecast(ZonedDateTime now) {
        // The periods here carry only number, startTime, temperature, temperatureUnit, windSpeed,
        // windDirection and icon. The service's periods also carry fields such as endTime,
        // isDaytime and shortForecast.
        ZonedDateTime start = now.truncatedTo(ChronoUnit.HOURS).plusHours(1);
        StringBuilder json = new StringBuilder("{\"properties\":{\"periods\":[");
        for (int i = 0; i < HOURS; i++) {
            String[] row = rows.get(i % rows.size());
            ZonedDateTime time = start.plusHours(i);
            String dayNight = time.getHour() >= 6 && time.getHour() < 18 ? "day" : "night";
            json.append(i > 0 ? "," : "")
                    .append("{\"number\":").append(i + 1)
                    .append(",\"startTime\":\"").append(time.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
                    .append("\",\"temperature\":").append(row[0])
                    .append(",\"temperatureUnit\":\"").append(row[1])
                    .append("\",\"windSpeed\":\"").append(row[2])
                    .append("\",\"windDirection\":\"").append(row[3])
                    .append("\",\"icon\":\"https://api.weather.gov/icons/land/").append(dayNight).append('/')
                    .append(row[4]).append("?size=small\"}");
        }
        return json.append("]}}").toString();
    }
}
