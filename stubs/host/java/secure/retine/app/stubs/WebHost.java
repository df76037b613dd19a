/*
 * Stand-in for the app's web host and the video site's media host: a loopback HTTPS proxy. The JVM reaches it
 * through its standard proxy settings (https.proxyHost, https.proxyPort); it answers CONNECT, ends TLS itself
 * with a certificate minted for the CONNECT host and signed by the local CA that make-ca.sh made (system
 * property webhost.ca), and answers every request from a folder of files: a .json document gets ads.json,
 * a path that names a file in the folder gets that file, any other request gets index.html.
 */
package secure.retine.app.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Only the path of the first request on each tunnel is used; its method, headers and body are
 * ignored, so every method gets the same full file a GET would, and the tunnel closes after that
 * one answer.
 */
public final class WebHost implements Closeable {
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final Path folder;
    private final ServerSocket server;
    private final PrivateKey caKey;
    private final X509Certificate caCert;
    private final Map<String, SSLContext> contexts = new ConcurrentHashMap<>();

    /** Starts serving folder on a free loopback port and points the JVM's HTTPS proxy at it. */
    public WebHost(Path folder) throws Exception {
        this.folder = folder.toAbsolutePath().normalize();
        KeyStore ca = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("webhost.ca"))) {
            ca.load(in, PASSWORD);
        }
        caKey = (PrivateKey) ca.getKey("ca", PASSWORD);
        caCert = (X509Certificate) ca.getCertificate("ca");
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
        Thread acceptor = new Thread(this::accept, "web host");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread connection = new Thread(() -> serve(socket), "web host connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket plain = socket) {
            String[] connect = readHead(plain.getInputStream()).split(" ");
            if (!connect[0].equals("CONNECT")) {
                plain.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            String host = connect[1].replaceFirst(":\\d+$", "");
            try (SSLSocket tls = (SSLSocket) contexts.computeIfAbsent(host, this::context).getSocketFactory()
                    .createSocket(plain, host, plain.getPort(), false)) {
                tls.setUseClientMode(false);
                String[] request = readHead(tls.getInputStream()).split(" ");
                respond(tls.getOutputStream(), request[1].replaceFirst("[?#].*", ""));
            }
        } catch (Exception e) {
            System.err.println("web host: " + e);
        }
    }

    private void respond(OutputStream out, String path) throws IOException {
        Path file = folder.resolve(path.replaceFirst("^/+", "")).normalize();
        if (path.endsWith(".json")) {
            // Any path ending in .json gets ads.json whatever its name, and a missing file or a
            // path that leaves the folder gets index.html, always with status 200.
            file = folder.resolve("ads.json");
        } else if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            file = folder.resolve("index.html");
        }
        byte[] body = Files.readAllBytes(file);
        String type = Files.probeContentType(file);
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + (type == null ? "application/octet-stream" : type)
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    /** Reads a request's head and returns its first line. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0; ) {
            head.write(c);
            String text = head.toString(StandardCharsets.US_ASCII);
            if (text.endsWith("\r\n\r\n")) return text.substring(0, text.indexOf("\r\n"));
        }
        throw new IOException("connection closed before the request's head ended");
    }

    /** A TLS context with a certificate for host, signed by the local CA. */
    private SSLContext context(String host) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            long now = System.currentTimeMillis();
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                    new JcaX509CertificateHolder(caCert).getSubject(), BigInteger.valueOf(now),
                    new Date(now - 86_400_000L), new Date(now + 86_400_000L), new X500Name("CN=" + host), pair.getPublic());
            int type = host.matches("[0-9.]+|.*:.*") ? GeneralName.iPAddress : GeneralName.dNSName;
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(type, host)));
            X509Certificate cert = new JcaX509CertificateConverter()
                    .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)));
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(null, null);
            keys.setKeyEntry("host", pair.getPrivate(), PASSWORD, new Certificate[]{cert, caCert});
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (Exception e) {
            throw new IllegalStateException("can't make a certificate for " + host, e);
        }
    }
}
