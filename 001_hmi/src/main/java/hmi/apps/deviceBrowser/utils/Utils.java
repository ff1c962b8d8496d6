package hmi.apps.deviceBrowser.utils;

import hmi.apps.deviceBrowser.controller.OptionsWindowController;
import hmi.apps.deviceBrowser.model.Device;
import hmi.brandlabeling.base.AbstractCompanyDefaults;
import hmi.browserLauncher.ssl.DeviceX509TrustManager;
import hmi.browserLauncher.ssl.TLSContext;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.http.HttpConstants;
import hmi.network.http.HttpMessage;
import hmi.network.http.tunnel.HttpClientChannel;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javafx.scene.image.Image;
import javafx.stage.Stage;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public abstract class Utils {

    private static final Logger LOGGER = Logger.getLogger(Utils.class.getPackage().getName());

    public static final Predicate<String> ADDRESS_VALIDATER
            = ipaddr -> Arrays.asList("0.0.0.0", "-", "", null).stream()
                    .noneMatch(invalidIp -> Objects.equals(ipaddr, invalidIp));

    /**
     * Optional.of cannot receive null here because the validator rejects it.
     */
    public static final Function<String, Optional<String>> ADDRESS_MAPPER
            = ipaddr -> ADDRESS_VALIDATER.test(ipaddr) ? Optional.of(ipaddr) : Optional.empty();

    public static final BiFunction<String, String, String> BI_ADDRESS_MAPPER
            = (ipaddrA, ipaddrB) -> ADDRESS_MAPPER.apply(ipaddrA)
                    .orElseGet(() -> ADDRESS_MAPPER.apply(ipaddrB).orElse(null));

    /**
     * Brackets IPv6 literals so that a port or host header can follow. Host names may trigger a
     * DNS lookup; an unresolvable name is logged and returned unchanged.
     */
    public static final Function<String, String> IPv6_BRACKET_MAPPER
            = ipaddr -> {
                String res = ipaddr;
                try {
                    if (Inet6Address.class.isInstance(InetAddress.getByName(ipaddr))) {
                        res = "[" + ipaddr + "]";
                    }
                } catch (UnknownHostException ex) {
                    LOGGER.log(Level.WARNING, ex.toString());
                }
                return res;
            };

    private Utils() {
    }

    /**
     * The Image constructor throws IllegalArgumentException for a name it cannot resolve, so
     * missing sizes are skipped.
     */
    public static void initStageIcon(Stage stage) throws ClassCastException {
        final List<Image> imageList = new ArrayList<>();
        final int[] availSizes = {16, 32, 48, 64};
        for (int i : availSizes) {
            try {
                imageList.add(new Image(AbstractCompanyDefaults.getString("DEVICE_BROWSER_GLOBAL_APPLICATION_ICON_NAME")
                        + i + AbstractCompanyDefaults.getString("DEVICE_BROWSER_GLOBAL_APPLICATION_ICON_EXT", ".gif")));
            } catch (IllegalArgumentException ignore) {
            }
        }
        stage.getIcons().addAll(imageList);
    }

    /**
     * The preferred family is used first, with the other one as fallback; null if neither is
     * valid. An IPv6 result gets the interface index as zone, so address A on index 3 becomes
     * "A%3".
     */
    public static String getPreferredAddress(Device device) {
        String addr;
        switch (OptionsWindowController.PREFERRED_ADDRESSTYPE.get()) {
            case IPv6:
                addr = BI_ADDRESS_MAPPER.apply(device.getIPv6Address().get(),
                        device.getIpAddress().get());
                break;
            default:
                addr = BI_ADDRESS_MAPPER.apply(device.getIpAddress().get(),
                        device.getIPv6Address().get());
                break;
        }
        if (addr != null && addr.equals(device.getIPv6Address().get())) {
            addr += "%" + device.getNetworkInterface().getIndex();
        }
        return addr;
    }

    public static String DEFAULT_LOGIN_USER() {
        return "admin";
    }

    /**
     * The OEM value must be a String[]; any other type fails the cast.
     */
    public static String[] DEFAULT_LOGIN_PASSWORDS_PIV() {
        return (String[]) AbstractCompanyDefaults.getOEMObject("DEFAULT_LOGIN_PASSWORDS_PIV", new String[]{"private"});
    }

    public static String[] DEFAULT_LOGIN_PASSWORDS_PV() {
        return (String[]) AbstractCompanyDefaults.getOEMObject("DEFAULT_LOGIN_PASSWORDS_PV", new String[]{"private"});
    }

    public static boolean DEVICE_BROWSER_FPC_SUPPORT() {
        return AbstractCompanyDefaults.getBoolean("DEVICE_BROWSER_FPC_SUPPORT", true);
    }

    public static boolean DEVICE_BROWSER_IP_V6_SUPPORT() {
        return AbstractCompanyDefaults.getBoolean("DEVICE_BROWSER_IP_V6_SUPPORT", true);
    }

    private static boolean isHiOSorHiSecOSDevice(Device device) {
        // String.matches requires the whole version string to match the configured pattern.
        return device.getSoftwareVersion().getValue().matches(AbstractCompanyDefaults.getString("DEVICE_BROWSER_PV_E3_REG_EXP", ""));
    }

    private static boolean isHiSecOS_v33_Device(Device device) {
        return device.getSoftwareVersion().getValue().matches(AbstractCompanyDefaults.getString("DEVICE_BROWSER_E3_V33_REG_EXP", ""));
    }

    private static boolean isPlatform4Device(Device device) {
        return device.getSoftwareVersion().getValue().matches(AbstractCompanyDefaults.getString("DEVICE_BROWSER_PIV_REG_EXP", ""));
    }

    private static HttpClientChannel createChannel(Device device) throws NoSuchAlgorithmException,
            KeyManagementException, KeyStoreException, IOException {

        final HttpClientChannel channel = new HttpClientChannel();
        // Device certificates are checked by DeviceX509TrustManager. Connect attempts time out
        // after 5000 ms.
        SSLContext sslContext = TLSContext.getSSLContext();
        sslContext.init(null, new TrustManager[]{new DeviceX509TrustManager()}, null);
        Socket s = sslContext.getSocketFactory().createSocket();

        // fall back to plain HTTP if HTTPS is not reachable, only for the form's devices: MOPS passwords go over HTTPS alone
        try {
            s.connect(new InetSocketAddress(getPreferredAddress(device), HttpConstants.Protocol.HTTPS.getStandardPort()), 5000);
        } catch (IOException ex) {
            if (!isPlatform4Device(device) && !isHiSecOS_v33_Device(device)) {
                throw ex;
            }
            s = new Socket();
            s.connect(new InetSocketAddress(getPreferredAddress(device), HttpConstants.Protocol.HTTP.getStandardPort()), 5000);
        }
        channel.setSocket(s);
        return channel;
    }

    public static void changePassword(Device device, String newPassword, AsyncCallback asyncCallback) {

        // Order matters: a version matching both this pattern and the HiOS pattern takes the
        // form-based path.
        if (isPlatform4Device(device) || isHiSecOS_v33_Device(device)) {
            changePwMeta((factoryPassword, metaCb)
                    -> changePasswordPIVAndHiSeCOSv33(device, factoryPassword, newPassword, metaCb),
                    () -> DEFAULT_LOGIN_PASSWORDS_PIV(),
                    asyncCallback);
        } else if (isHiOSorHiSecOSDevice(device)) {
            changePwMeta((factoryPassword, metaCb)
                    -> changePasswordHiOSAndHiSecOS(device, factoryPassword, newPassword, metaCb),
                    () -> DEFAULT_LOGIN_PASSWORDS_PV(),
                    asyncCallback);
        } else {
            asyncCallback.onFailure(new RuntimeException("Unknown product"));
        }
    }

    /**
     * Tries each factory password in order and stops after the first success. Each attempt's
     * failure is only logged; one overall failure is reported. An empty password list fails at
     * once.
     */
    private static void changePwMeta(BiConsumer<String, AsyncCallback> changePasswordFunction, Supplier<String[]> factoryPasswords, AsyncCallback asyncCallback) {
        // Array holder so the anonymous callback can set the flag.
        final Boolean[] success = {false};
        for (String factoryPassword : factoryPasswords.get()) {
            // Early stop and the final check below rely on the callback having run before accept
            // returns.
            if (success[0]) {
                break;
            }
            changePasswordFunction.accept(factoryPassword, new AsyncCallback() {
                @Override
                public void onFailure(Exception e) {
                    LOGGER.log(Level.INFO,
                            "Unable to change password with default login {0}: {1}",
                            new Object[]{DEFAULT_LOGIN_USER(), e.toString()});
                }

                @Override
                public void onSuccess(Object t) {
                    success[0] = true;
                    asyncCallback.onSuccess(t);
                    LOGGER.log(Level.INFO,
                            "Succesfully changed password with default login {0}",
                            new Object[]{DEFAULT_LOGIN_USER()});
                }
            });
        }
        if (!success[0]) {
            asyncCallback.onFailure(new RuntimeException("Unable to change password using the specified default logins"));
        }
    }

    private static void changePasswordHiOSAndHiSecOS(Device device, String factoryPassword, String newPassword, AsyncCallback asyncCallback) {
        try {
            final HttpClientChannel channel = createChannel(device);
            final MopsClientAuthenticator clientAuthenticator = new MopsClientAuthenticator(channel,
                    new AuthenticationScheme(DEFAULT_LOGIN_USER(), factoryPassword.getBytes()),
                    AbstractCompanyDefaults.getString("DEVICE_BROWSER_GLOBAL_TITLE"));

            clientAuthenticator.pwChange(newPassword, asyncCallback);
            // Closed after pwChange returns, so the socket is released only once that call has
            // returned.
            channel.closeSocket();
        } catch (Exception ex) {
            asyncCallback.onFailure(ex);
        }
    }

    private static void changePasswordPIVAndHiSeCOSv33(Device device, String factoryPassword,
            String newPassword, AsyncCallback asyncCallback) {

        try {
            final String credentials = "username=" + urlReplaceReservedCharacters(DEFAULT_LOGIN_USER())
                    + "&oldPassword=" + urlReplaceReservedCharacters(factoryPassword)
                    + "&newPassword=" + urlReplaceReservedCharacters(newPassword);

            // The request is built before the channel is opened, so an error while building leaves
            // no socket open.
            final HttpMessage msg = HttpMessage.buildRequestMessage(
                    HttpMessage.Method.POST, "/base/hmChangePassword_snmp.html");
            msg.setRequestProperty("accept", "text/html");
            msg.setRequestProperty("content-type", "application/x-www-form-urlencoded");
            msg.setRequestProperty("user-agent", AbstractCompanyDefaults.getString("DEVICE_BROWSER_GLOBAL_TITLE"));
            // strip the IPv6 zone index from the host header
            msg.setRequestProperty("host", Pattern.compile("%.+\\]")
                    .matcher(IPv6_BRACKET_MAPPER.apply(getPreferredAddress(device))).replaceFirst("]"));
            msg.setRequestProperty("connection", "Keep-Alive");
            msg.setRequestProperty("cache-control", "no-cache");
            // getBytes uses the platform charset, but every value is already percent-encoded
            // ASCII, so the bytes are the same on any platform.
            msg.setContent(credentials.getBytes());

            final byte[] completeMsg = msg.getCompleteMsg();
            final HttpClientChannel channel = createChannel(device);
            try {
                channel.write(completeMsg);
            } catch (IOException ex) {
                channel.closeSocket();
                asyncCallback.onFailure(ex);
                return;
            }
            HttpMessage receivedMsg = channel.receive();
            channel.closeSocket();

            // Only an OK status counts as success. Any other status is reported by its name.
            switch (receivedMsg.getStatusCode()) {
                case ST_SUCCESS_OK:
                    asyncCallback.onSuccess(null);
                    break;
                default:
                    asyncCallback.onFailure(new RuntimeException(receivedMsg.getStatusCode().toString()));
                    break;
            }
        } catch (Exception ex) {
            asyncCallback.onFailure(ex);
        }
    }

    /**
     * Encodes every byte, not just reserved ones, as lowercase %xx, then turns spaces into "+".
     * Example: "a b" gives "%61+%62". Every "%" starts a pair, so "%20" can match only a real
     * space byte.
     */
    private static String urlReplaceReservedCharacters(String source) {

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < source.getBytes().length; i++) {
            sb.append("%").append(String.format("%02x", source.getBytes()[i] & 0xff));
        }
        return sb.toString().replace("%20", "+");
    }

}
