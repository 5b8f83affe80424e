// Stand-in for the two servers the app downloads from, which can't be had here:
// https://www.holidays-host.example/files/... (public and school holiday lists, read by
// HolidaysDownloadIntentService and HolidaysUpdateWorker) and https://remote-config.example/...
// (bizcal2/remoteconfig_simple_calendar.json, read by RemoteConfigDataDownloadWorker).
// It serves the folder stubs/server (paths as in the URLs: files/public_holidays/<code>/...,
// files/school_holidays/<code>/..., bizcal2/...; data made for this project) over HTTPS on
// 127.0.0.1, GET and HEAD: .txt as text/plain, .json as application/json, with Last-Modified from
// the file; anything else is 404. The runs point both host names at 127.0.0.1 and trust its
// certificate (surefire argLine: -Djdk.net.hosts.file=stubs/server/hosts
// -Djavax.net.ssl.trustStore=stubs/server/truststore.p12), so the app keeps its URLs.
//
// HTTP/1.1 is written here over an SSLServerSocket rather than with com.sun.net.httpserver: that
// server sends header names as "Content-type", the JVM's HttpURLConnection keeps their case in
// getHeaderFields(), and the app's HEAD check looks up "Content-Type" exactly.
//
// One self-signed certificate for both host names (store passwords "changeit"), made in
// stubs/server with:
//   keytool -genkeypair -alias localhosts -keyalg RSA -keysize 2048 -sigalg SHA256withRSA \
//     -startdate 2020/01/01 -validity 36500 \
//     -dname "CN=www.holidays-host.example, OU=local stand-in, O=project stubs" \
//     -ext SAN=dns:www.holidays-host.example,dns:remote-config.example \
//     -storetype PKCS12 -keystore keystore.p12 -storepass changeit
//   keytool -exportcert -alias localhosts -keystore keystore.p12 -storetype PKCS12 \
//     -storepass changeit -file localhosts.crt
//   keytool -importcert -noprompt -alias localhosts -file localhosts.crt -storetype PKCS12 \
//     -keystore truststore.p12 -storepass changeit
// (truststore.p12 holds only that certificate; the key is RSA because Conscrypt, which Robolectric
// installs first, fails on the JDK's EC key parameters.)
package com.welmerel.stubs.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class LocalHostsServer {
    // Relative to the working directory, which is the project's base directory under surefire.
    private static final String DIR = "stubs/server";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    private static SSLServerSocket sServerSocket;
    private static ExecutorService sExecutor;
    private static File sRoot;

    /**
     * Starts serving stubs/server on 127.0.0.1:port (443 for the app's URLs). Does nothing while
     * already started.
     */
    public static synchronized void start(int port) throws IOException {
        if (sServerSocket != null) {
            return;
        }
        sRoot = new File(DIR).getCanonicalFile();
        SSLContext sslContext;
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(sRoot, "keystore.p12"))) {
                keyStore.load(in, PASSWORD);
            }
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keyManagerFactory.init(keyStore, PASSWORD);
            // The JDK's own TLS, whatever provider the test sandbox puts first.
            sslContext = SSLContext.getInstance("TLS", "SunJSSE");
            sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        SSLServerSocket serverSocket = (SSLServerSocket) sslContext.getServerSocketFactory().createServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port));
        sServerSocket = serverSocket;
        sExecutor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "LocalHostsServer");
            thread.setDaemon(true);
            return thread;
        });
        final ExecutorService executor = sExecutor;
        executor.execute(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    executor.execute(() -> handle(socket));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    public static synchronized void stop() {
        if (sServerSocket == null) {
            return;
        }
        try {
            sServerSocket.close();
        } catch (IOException e) {
            // already closed
        }
        sExecutor.shutdownNow();
        sServerSocket = null;
        sExecutor = null;
    }

    /**
     * One request per connection, answered with "Connection: close".
     */
    private static void handle(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(10000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null) {
                return;
            }
            String line;
            do {
                line = readLine(in);
            } while (line != null && !line.isEmpty());

            OutputStream out = s.getOutputStream();
            String[] parts = requestLine.split(" ");
            if (parts.length != 3) {
                writeHead(out, "400 Bad Request", null, 0, 0);
            } else if (!parts[0].equals("GET") && !parts[0].equals("HEAD")) {
                writeHead(out, "405 Method Not Allowed", null, 0, 0);
            } else {
                File file = findFile(parts[1]);
                String contentType = file == null ? null : file.getName().endsWith(".txt") ? "text/plain" :
                        file.getName().endsWith(".json") ? "application/json" : null;
                if (contentType == null) {
                    writeHead(out, "404 Not Found", null, 0, 0);
                } else {
                    byte[] body = Files.readAllBytes(file.toPath());
                    writeHead(out, "200 OK", contentType, body.length, file.lastModified());
                    if (parts[0].equals("GET")) {
                        out.write(body);
                    }
                }
            }
            out.flush();
        } catch (IOException e) {
            // the client went away or the handshake failed; nothing to answer
        }
    }

    /**
     * The file under the served folder for a request target, or null when there is none.
     */
    private static File findFile(String target) throws IOException {
        int query = target.indexOf('?');
        if (query != -1) {
            target = target.substring(0, query);
        }
        String path = URLDecoder.decode(target.replace("+", "%2B"), StandardCharsets.UTF_8.name());
        File file = new File(sRoot, path).getCanonicalFile();
        if (!file.getPath().startsWith(sRoot.getPath() + File.separator) || !file.isFile()) {
            return null;
        }
        return file;
    }

    private static void writeHead(OutputStream out, String status, String contentType, long length,
            long lastModified) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
        if (contentType != null) {
            head.append("Content-Type: ").append(contentType).append("\r\n");
            head.append("Last-Modified: ").append(HTTP_DATE.format(
                    Instant.ofEpochMilli(lastModified).atOffset(ZoneOffset.UTC))).append("\r\n");
        }
        head.append("Content-Length: ").append(length).append("\r\n");
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
            if (line.size() > 8192) {
                throw new IOException("request line too long");
            }
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        return line.toString(StandardCharsets.ISO_8859_1.name());
    }
}
