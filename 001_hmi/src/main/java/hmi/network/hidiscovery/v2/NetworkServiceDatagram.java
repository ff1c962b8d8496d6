package hmi.network.hidiscovery.v2;

import hmi.network.base.asn1.OctetString;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * HiDiscovery v2 over UDP. A request is one datagram (see {@link HiDiscoveryDevice}) with op=scan or op=set,
 * broadcast to port 51973 on the interface's IPv4 broadcast addresses. Devices answer the sender: a scan with
 * op=device and their parameters, a set (to the device named by its uuid) with op=confirm and their uuid.
 */
public class NetworkServiceDatagram implements HiDiscoveryService {

    public static final int PORT = 51973;

    private static final Logger LOGGER = Logger.getLogger("HiDiscoveryV2");

    private final List<InetAddress> broadcasts = new ArrayList<>();

    private final int timeoutMillis;

    /**
     * @throws IOException if the interface has no IPv4 broadcast address
     */
    public NetworkServiceDatagram(final NetworkInterface niface, final int timeoutMillis) throws IOException {
        for (final InterfaceAddress address : niface.getInterfaceAddresses()) {
            if (address.getBroadcast() != null) {
                broadcasts.add(address.getBroadcast());
            }
        }
        if (broadcasts.isEmpty()) {
            throw new IOException("No IPv4 broadcast address on " + niface.getName());
        }
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public CompletableFuture<Collection<HiDiscoveryDevice>> scan(final Optional<OctetString> uuid) {
        final HiDiscoveryDevice request = new HiDiscoveryDevice();
        uuid.ifPresent(request::setUuid);
        return request("scan", request, reply -> false);
    }

    @Override
    public CompletableFuture<Boolean> set(final HiDiscoveryDevice device) {
        final Predicate<HiDiscoveryDevice> confirm = reply -> "confirm".equals(reply.get("op"))
                && reply.get("uuid").equals(device.get("uuid"));
        return request("set", device, confirm).thenApply(replies -> replies.stream().anyMatch(confirm));
    }

    @Override
    public CompletableFuture<Boolean> blink(final HiDiscoveryDevice device, final boolean on) {
        final HiDiscoveryDevice request = new HiDiscoveryDevice();
        request.fields.setProperty("uuid", device.get("uuid"));
        request.fields.setProperty("blinking", String.valueOf(on));
        return set(request);
    }

    /**
     * Broadcasts the request and gathers the replies until the timeout or the last one.
     * Cancelling the returned future closes the socket.
     */
    private CompletableFuture<Collection<HiDiscoveryDevice>> request(final String op, final HiDiscoveryDevice device,
            final Predicate<HiDiscoveryDevice> last) {
        final CompletableFuture<Collection<HiDiscoveryDevice>> result = new CompletableFuture<>();
        final HiDiscoveryDevice request = new HiDiscoveryDevice();
        request.fields.putAll(device.fields);
        request.fields.setProperty("op", op);
        final Thread thread = new Thread(() -> {
            final List<HiDiscoveryDevice> replies = new ArrayList<>();
            try (DatagramSocket socket = new DatagramSocket()) {
                result.whenComplete((r, e) -> socket.close());
                socket.setBroadcast(true);
                final byte[] data = request.toBytes();
                for (final InetAddress broadcast : broadcasts) {
                    socket.send(new DatagramPacket(data, data.length, broadcast, PORT));
                }
                final long end = System.currentTimeMillis() + timeoutMillis;
                final DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
                for (long left; (left = end - System.currentTimeMillis()) > 0;) {
                    socket.setSoTimeout((int) left);
                    socket.receive(packet);
                    final HiDiscoveryDevice reply = HiDiscoveryDevice.parse(packet.getData(), packet.getLength());
                    replies.add(reply);
                    if (last.test(reply)) {
                        break;
                    }
                }
            } catch (final SocketTimeoutException e) {
                // the timeout ends the request
            } catch (final IOException e) {
                if (!result.isDone()) {
                    LOGGER.log(Level.WARNING, "HiDiscovery {0} failed: {1}", new Object[] {op, e});
                }
            }
            result.complete(replies);
        }, "HiDiscovery " + op);
        thread.setDaemon(true);
        thread.start();
        return result;
    }
}
