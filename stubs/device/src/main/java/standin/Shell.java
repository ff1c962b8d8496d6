// Stand-in for a network device (not the program): its terminal, telnet on 23 and (if ssh=true) SSH on 22 with the
// device's password, a line shell with the device name as prompt that echoes each line and answers it.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public final class Shell {

    private Shell() {
    }

    public static void start(DeviceState state) throws IOException {
        List<String> hosts = new ArrayList<>();
        for (InetAddress address : state.addresses()) {
            hosts.add(address.getHostAddress());
            ServerSocket server = new ServerSocket(23, 50, address);
            daemon(() -> {
                while (true) {
                    Socket socket = server.accept();
                    daemon(() -> {
                        try (socket) {
                            session(state, socket.getInputStream(), socket.getOutputStream());
                        }
                    });
                }
            });
        }
        if (state.is("ssh")) {
            SshServer sshd = SshServer.setUpDefaultServer();
            sshd.setHost(String.join(",", hosts));
            sshd.setPort(22);
            sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(state.workDir(), "ssh_host_key").toPath()));
            sshd.setPasswordAuthenticator((user, password, session) -> password.equals(state.get("password")));
            sshd.setShellFactory(channel -> new SshShell(state));
            sshd.start();
        }
    }

    /** Runs one terminal session: echoes each line, answers it and shows the prompt again; "exit" or "logout" ends it. */
    static void session(DeviceState state, InputStream in, OutputStream out) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        String line = "";
        do {
            line = line.trim();
            if (line.equals("exit") || line.equals("logout")) {
                break;
            }
            writer.write(line + "\r\n" + answer(state, line) + state.get("name") + "> ");
            writer.flush();
        } while ((line = reader.readLine()) != null);
    }

    private static String answer(DeviceState state, String line) {
        if (line.isEmpty()) {
            return "";
        }
        if (line.equals("show system info")) {
            StringBuilder info = new StringBuilder();
            for (String key : new String[] {"name", "product", "software", "ip", "mac"}) {
                info.append(String.format("%-10s%s\r\n", key, state.get(key)));
            }
            return info.toString();
        }
        return "Error: Invalid command '" + line + "'\r\n";
    }

    private interface Task {
        void run() throws IOException;
    }

    private static void daemon(Task task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (IOException ignore) {
                // the connection ended
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static final class SshShell implements Command {

        private final DeviceState state;
        private InputStream in;
        private OutputStream out;
        private ExitCallback exit;

        SshShell(DeviceState state) {
            this.state = state;
        }

        @Override
        public void setInputStream(InputStream in) {
            this.in = in;
        }

        @Override
        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void setErrorStream(OutputStream err) {
        }

        @Override
        public void setExitCallback(ExitCallback exit) {
            this.exit = exit;
        }

        @Override
        public void start(ChannelSession channel, Environment env) {
            daemon(() -> {
                try {
                    session(state, in, out);
                } finally {
                    exit.onExit(0);
                }
            });
        }

        @Override
        public void destroy(ChannelSession channel) {
        }
    }
}
