// Stand-in for network devices (not the program): runs one device per property file given, inside the
// namespace hmi-dev, with HiDiscovery v2, HTTP(S) (MOPS, password form, GUI page and applet jar), telnet and SSH.
package standin;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInDevice {

    public static void main(String[] args) throws Exception {
        List<DeviceState> devices = new ArrayList<>();
        for (String file : args) {
            DeviceState state = new DeviceState(new File(file));
            devices.add(state);
            for (InetAddress address : state.addresses()) {
                List<HttpServer> servers = new ArrayList<>();
                servers.add(HttpServer.create(new InetSocketAddress(address, 80), 0));
                if (state.is("https")) {
                    HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
                    https.setHttpsConfigurator(new HttpsConfigurator(sslContext(state)));
                    servers.add(https);
                }
                for (HttpServer server : servers) {
                    Mops.register(server, state);
                    AppletPages.register(server, state);
                    server.setExecutor(Executors.newCachedThreadPool());
                    server.start();
                }
            }
            Shell.start(state);
        }
        new DiscoveryResponder(devices).start();
        System.out.println("stand-in devices ready");
    }

    /** A self-signed certificate, made by keytool once per device (delete workDir to get a new one). */
    private static SSLContext sslContext(DeviceState state) throws Exception {
        File keystore = new File(state.workDir(), "https.p12");
        if (!keystore.exists()) {
            new ProcessBuilder("keytool", "-genkeypair", "-keystore", keystore.getPath(), "-storepass", "standin",
                    "-storetype", "PKCS12", "-alias", "https", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + state.get("ip") + ", O=" + state.get("name"))
                    .inheritIO().start().waitFor();
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "standin".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
