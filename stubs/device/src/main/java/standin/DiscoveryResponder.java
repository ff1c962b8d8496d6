// Stand-in for network devices (not the program): the devices' HiDiscovery v2 side.
package standin;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

/**
 * Answers HiDiscovery v2 for all stand-in devices on UDP 51973 (the wildcard address, so broadcasts arrive).
 * A datagram is java.util.Properties text in UTF-8. op=scan (with a uuid: only that device) is answered with one
 * op=device datagram per device carrying its state; op=set names a device by uuid, which, in discovery mode,
 * takes ip, prefix (kept as netmask), gateway, name and blinking and answers op=confirm with its uuid.
 */
public class DiscoveryResponder {

    private static final String[] SCAN_KEYS = {"mac", "uuid", "ip", "gateway", "ipv6", "product", "software", "name",
        "discovery", "fpc", "intfType", "blinking"};
    private static final String[] SET_KEYS = {"ip", "gateway", "name", "blinking"};

    private final List<DeviceState> devices;

    public DiscoveryResponder(List<DeviceState> devices) {
        this.devices = devices;
    }

    public void start() throws IOException {
        DatagramSocket socket = new DatagramSocket(51973);
        Thread thread = new Thread(() -> {
            DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
            while (true) {
                try {
                    socket.receive(packet);
                    Properties request = new Properties();
                    request.load(new StringReader(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8)));
                    for (DeviceState device : devices) {
                        Properties reply = answer(device, request);
                        if (reply != null) {
                            StringWriter out = new StringWriter();
                            reply.store(out, null);
                            byte[] data = out.toString().getBytes(StandardCharsets.UTF_8);
                            socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    System.out.println("discovery: " + e);
                }
            }
        }, "discovery");
        thread.setDaemon(true);
        thread.start();
    }

    private static Properties answer(DeviceState device, Properties request) throws IOException {
        String uuid = request.getProperty("uuid");
        if (uuid != null && !uuid.equals(device.get("uuid"))) {
            return null;
        }
        Properties reply = new Properties();
        if ("scan".equals(request.getProperty("op"))) {
            for (String key : SCAN_KEYS) {
                reply.setProperty(key, device.get(key));
            }
            int mask = ByteBuffer.wrap(InetAddress.getByName(device.get("netmask")).getAddress()).getInt();
            reply.setProperty("prefix", String.valueOf(Integer.bitCount(mask)));
            reply.setProperty("op", "device");
        } else if ("set".equals(request.getProperty("op")) && uuid != null && device.is("discovery")) {
            for (String key : SET_KEYS) {
                if (request.getProperty(key) != null) {
                    device.set(key, request.getProperty(key));
                }
            }
            if (request.getProperty("prefix") != null) {
                int prefix = Integer.parseInt(request.getProperty("prefix"));
                byte[] mask = ByteBuffer.allocate(4).putInt((int) (0xFFFFFFFFL << 32 - prefix)).array();
                device.set("netmask", InetAddress.getByAddress(mask).getHostAddress());
            }
            reply.setProperty("op", "confirm");
            reply.setProperty("uuid", uuid);
        } else {
            return null;
        }
        return reply;
    }
}
