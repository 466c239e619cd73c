package stubserver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stub of the app's TCP/TLS VPN gateway, for tests and the start example: a TLS server on
 * 127.0.0.1 speaking TcpConnection's frames (4-byte big-endian length of type + body, one type
 * byte, the body). Type 1: the login JSON {u, p, v}, answered with a type 1 config JSON
 * (ip, route, dns, mtu) when an account of the running ApiServer holds u and p (its username and
 * password, or its sign-in name and password), else with a type 3 refusal, after which the
 * connection is closed; type 2: an IP packet, echoed back as type 2; type 0: a heartbeat,
 * answered with a heartbeat. It keeps the logins and packets it received for tests to look at.
 * Its certificate is self-signed, made with the JDK's keytool at the first start in a JVM, and the
 * JVM is pointed at it as its trust store (javax.net.ssl.trustStore), as a device trusts its
 * gateways' certificates; the app's SslContexts uses the platform trust.
 */
public final class GatewayServer {
    private static final String PASSWORD = "stubgateway";
    private static final String KEYSTORE_PROPERTY = "stubserver.gateway.keystore";
    /** The config answered to a login. */
    public volatile String config = "{\"ip\":\"10.7.0.2\",\"route\":\"0.0.0.0/0\",\"dns\":\"10.7.0.1\",\"mtu\":\"1400\"}";

    /** When set, connections are accepted but never answered (not even the TLS handshake). */
    public volatile boolean silent = false;

    private final ServerSocket serverSocket;
    private final ApiServer accounts;
    private final List<String> logins = Collections.synchronizedList(new ArrayList<>());
    private final List<String> refusedLogins = Collections.synchronizedList(new ArrayList<>());
    private final List<byte[]> packets = Collections.synchronizedList(new ArrayList<>());
    private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<>());

    private GatewayServer(ServerSocket serverSocket, ApiServer accounts) {
        this.serverSocket = serverSocket;
        this.accounts = accounts;
    }

    /** A gateway whose logins are checked against the accounts of this API server. */
    public static GatewayServer start(int port, ApiServer accounts) throws IOException {
        ServerSocket socket = sslContext().getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        GatewayServer server = new GatewayServer(socket, accounts);
        Thread acceptor = new Thread(server::acceptLoop, "gateway-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        synchronized (sockets) {
            for (Socket s : sockets) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** The login bodies received, in order. */
    public List<String> logins() {
        return new ArrayList<>(logins);
    }

    /** The login bodies refused, in order. */
    public List<String> refusedLogins() {
        return new ArrayList<>(refusedLogins);
    }

    /** The packet (type 2) bodies received, in order. */
    public List<byte[]> packets() {
        return new ArrayList<>(packets);
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                sockets.add(socket);
                Thread t = new Thread(() -> serve(socket), "gateway-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            if (silent) {
                // Holds the connection open without a word (reading would start the TLS
                // handshake) until stop() closes it.
                while (!s.isClosed()) {
                    Thread.sleep(100);
                }
                return;
            }
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                int length = in.readInt();
                byte type = in.readByte();
                byte[] body = new byte[length - 1];
                in.readFully(body);
                if (type == 1) {
                    String login = new String(body, StandardCharsets.UTF_8);
                    logins.add(login);
                    JSONObject credentials = new JSONObject(login);
                    if (!accounts.holds(credentials.optString("u"), credentials.optString("p"))) {
                        refusedLogins.add(login);
                        send(out, (byte) 3, "login refused".getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    send(out, (byte) 1, config.getBytes(StandardCharsets.UTF_8));
                } else if (type == 2) {
                    packets.add(body);
                    send(out, (byte) 2, body);
                } else if (type == 0) {
                    send(out, (byte) 0, body);
                }
            }
        } catch (IOException | InterruptedException | JSONException e) {
            // the client went away, sent a login that is not JSON, or stop() closed the socket
        } finally {
            sockets.remove(socket);
        }
    }

    private static void send(DataOutputStream out, byte type, byte[] body) throws IOException {
        synchronized (out) {
            out.writeInt(1 + body.length);
            out.writeByte(type);
            out.write(body);
            out.flush();
        }
    }

    /**
     * The server's TLS context. The key is made once per JVM; the trust store holding its
     * certificate is set before any TLS context of the JVM reads the platform trust.
     */
    private static synchronized SSLContext sslContext() throws IOException {
        try {
            String path = System.getProperty(KEYSTORE_PROPERTY);
            File keyFile = path != null ? new File(path) : null;
            if (keyFile == null || !keyFile.exists()) {
                File dir = Files.createTempDirectory("stub-gateway").toFile();
                keyFile = new File(dir, "gateway.p12");
                String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
                Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "gateway", "-keyalg", "EC",
                        "-validity", "30", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                        "-storetype", "PKCS12", "-keystore", keyFile.getAbsolutePath(),
                        "-storepass", PASSWORD, "-keypass", PASSWORD, "-noprompt")
                        .redirectErrorStream(true).start();
                String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (p.waitFor() != 0 || !keyFile.exists()) {
                    throw new IOException("keytool failed: " + output);
                }
                KeyStore keys = load(keyFile);
                Certificate cert = keys.getCertificate("gateway");
                KeyStore trust = KeyStore.getInstance("PKCS12");
                trust.load(null, null);
                trust.setCertificateEntry("gateway", cert);
                File trustFile = new File(dir, "trust.p12");
                try (OutputStream os = new FileOutputStream(trustFile)) {
                    trust.store(os, PASSWORD.toCharArray());
                }
                System.setProperty("javax.net.ssl.trustStore", trustFile.getAbsolutePath());
                System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
                System.setProperty(KEYSTORE_PROPERTY, keyFile.getAbsolutePath());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(load(keyFile), PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static KeyStore load(File file) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream is = new FileInputStream(file)) {
            keys.load(is, PASSWORD.toCharArray());
        }
        return keys;
    }
}
