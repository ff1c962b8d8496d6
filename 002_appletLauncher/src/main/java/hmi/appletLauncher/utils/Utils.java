package hmi.appletLauncher.utils;

import hmi.brandlabeling.base.AbstractCompanyDefaults;
import hmi.browserLauncher.ssl.DeviceX509TrustManager;
import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.http.HttpConstants;
import hmi.network.http.tunnel.HttpClientChannel;
import hmi.network.mib.table.LoginException;
import hmi.apps.deviceBrowser.utils.MopsClientAuthenticator;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class Utils {
	/** Separator between the two halves of a hex block line */
	private final static String HEXBLOCK_SEP = "  ";

	/**
	 * Compares two byte arrays
	 * @param data1 First byte array
	 * @param data2 Second byte array
	 * @return return true if both byte arrays are equal
	 */
	public static boolean equals(final byte[] data1, final byte[] data2) {
		if(data1.length != data2.length) {
			return false;
		}
		for(int i = 0; i < data2.length; i++) {
			if(data1[i] != data2[i]) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Retrieves the fingerprint of the given certificate
	 * @param authAlgorithm	Digest algorithm, e.g. "SHA-1"
	 * @param cert	X509Certificate
	 * @return	Hex String representing the fingerprint
	 * @throws CertificateEncodingException
	 * @throws NoSuchAlgorithmException
	 */
	public static String getFingerprint(final String authAlgorithm, final X509Certificate cert) throws CertificateEncodingException, NoSuchAlgorithmException {
		// The digest covers the DER encoding of the certificate. For example, SHA-1 gives 20
		// bytes, shown as 59 characters such as "0A:FF:…".
		MessageDigest md = MessageDigest.getInstance(authAlgorithm);
		byte[] encoded = cert.getEncoded();
		md.update(encoded);
		return toHexString(md.digest(), ":");
	}
	
	/**
	 * Converts byte array to hex string
	 * @param data	Byte array
	 * @param sepString String to separate the hex values
	 * @return Hex string
	 */
	public static String toHexString(final byte[] data, final String sepString) {
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7',
                            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

        StringBuilder result = new StringBuilder();
        for (int l = 0; l < data.length; l++) {
        	byte b = data[l];
        	// The mask drops sign extension, so byte -1 (0xFF) gives "F" and "F". The separator
        	// goes only between values, so {0x0A, 0xFF} with ":" gives "0A:FF", and an empty array
        	// gives "".
        	result.append(hexDigits[(b & 0xf0) >> 4]);
        	result.append(hexDigits[b & 0x0f]);
        	if( l + 1 < data.length) {
        		result.append(sepString);
        	}
        }
        return result.toString();
    }
	
	/**
	 * Converts the given byte array into a formatted hex dump
	 *  
	 * @param byteArray byte array
	 * @return	Formatted hex dump
	 */
    public static StringBuilder toFormattedByteArray(final byte[] byteArray) {
    	StringBuilder sb = new StringBuilder();
    	for(int pos = 0; pos < byteArray.length; pos += 16) {
    		addBlockNo(sb, pos);
    		addHexBlock(sb, pos, byteArray);
    		addCharacters(sb, pos, byteArray);
    		sb.append("\n");
    	}
    	return sb;
    }
    
    /**
	 * Adds the printable characters of the byte array into the StringBuilder 
	 * @param sb StringBuilder
	 * @param pos Position at which the collection of characters is started
	 * @param byteArray Byte array
	 * @throws NumberFormatException	
	 */
	private static void addCharacters(final StringBuilder sb, int pos, final byte[] byteArray) throws NumberFormatException {
    	for(int startPos = pos; startPos < byteArray.length && startPos < pos + 16; startPos++) {
			int value = byteArray[startPos];
			// Bytes are signed, so values 128 to 255 are negative here and print as "." like the
			// control codes.
			sb.append(value < 32 || value > 126 ? "." : Character.valueOf((char)value));
		}
	}
    
    /**
     * Adds the blockNo (offset within byte array) into the StringBuilder
     * 
	 * @param sb StringBuilder
	 * @param pos Position at which the collection of characters is started
	 */
	private static void addBlockNo(final StringBuilder sb, int pos) {
		String s = Integer.toHexString(pos);
		// Offset 32 becomes "0020". Offsets above 0xFFFF simply grow wider.
		for(int i = s.length(); i < 4; i++) { // Offset: Minimum width is 4
			s = "0" + s; 
		}
		sb.append(s);
		sb.append(": ");
	}
	
	/**
	 * Adds the printable hex numbers of the byte array into the StringBuilder 
	 * @param sb StringBuilder
	 * @param pos Position at which the collection of characters is started
	 * @param byteArray Byte array
	 */
	private static void addHexBlock(final StringBuilder sb, int pos, final byte[] byteArray) {
		// The caller passes pos as a multiple of 16, so this stops at the next 16-byte boundary.
		// For example, pos 16 with length 20 covers bytes 16 to 19.
		for(int k = pos; k < byteArray.length && (k == pos || k % 16 != 0); k++) {
			String s = Integer.toHexString(toUnsigned(byteArray[k])).toUpperCase();
    		if(s.length() == 1) {
    			sb.append("0");
    		}
    		sb.append(s).append(" ");
    		// After the eighth byte of a line, extra spaces split the line into two halves.
    		if(k%16 == 7) {
    			sb.append(HEXBLOCK_SEP);
    		}
		}
		int remaingBytes = 0;
		// Only the last line can have 16 or fewer bytes left. Its missing slots are padded so the
		// character column lines up.
		if(byteArray.length - pos <= 16) { // Handle case,  dump byte array length is not a multitude of 16 (bytes)
			remaingBytes = byteArray.length - pos;
		}
		if(remaingBytes != 0) {
			int fillBytes = 16 - remaingBytes;
			for(int i = 0; i < fillBytes; i++) {
				sb.append("   ");
			}
			// With more than 8 slots missing, the half separator was never written, so it is added
			// here. For example, 5 bytes leave 11 slots.
			if(fillBytes > 8) { 
				sb.append(HEXBLOCK_SEP);
			}
			sb.append("   ");
		}
		sb.append("\t");
	}
	/**
	 * Converts byte into unsigned int, so that any byte from 0 - 255 will not be negative
	 * @param b	byte
	 * @return	unsigned byte b as integer
	 */
	private static int toUnsigned(final byte b) {
		// For example, -1 becomes 255.
		return b < 0 ? b + 256 : b;
	}
	
    /**
     * Tries to establish a plain (no SSL/TLS) socket
     * 
     * @param sockAddr	TCP socket address, e.g. 127.0.0.1:443
     * 
     * @return	socket if connect was successful
     * 
     * @throws IOException	if connect was not successful
     */
    private static Socket connectSocket(final InetSocketAddress sockAddr) throws IOException {
        Socket s = new Socket();
        s.connect(sockAddr, 5000);        
        return s;
    }
    /**
     * Tries to establish an SSL/TLS socket with the device trust manager, which asks the user to accept an unknown certificate
     * 
     * @param sockAddr	TCP socket address, e.g. 127.0.0.1:443
     * @return	socket if connect was successful
     * @throws NoSuchAlgorithmException
     * @throws KeyManagementException
     * @throws KeyStoreException
     * @throws IOException
     */
    private static Socket connectSSLSocket(final InetSocketAddress sockAddr) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, IOException {
    	SSLContext sslContext = SSLContext.getInstance("TLS");
    	// Null key managers mean no client certificate is offered. The device trust manager
    	// decides whether the server certificate is accepted.
    	sslContext.init(null, new TrustManager[] { new DeviceX509TrustManager() }, null);
    	Socket s = sslContext.getSocketFactory().createSocket();
        s.connect(sockAddr, 5000);
        return s;
    }
    /**
	 * Create a socket for the input address
	 * @param address	URL
	 * @return	Connected socket
	 * @throws IOException	if a connection could not be established to the host
	 */
	private static Socket createSocket(final URL address) throws IOException {
		Socket socket = null;
		int port = address.getPort();
		if(HttpConstants.Protocol.HTTPS.isProtocol(address.getProtocol())) {
			if(port <= 0) {
				port = HttpConstants.Protocol.HTTPS.getStandardPort();
			}
			try {
				socket = connectSSLSocket(new InetSocketAddress(address.getHost(), port));
			} catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException ex) {
				throw new IOException(ex);
			}
		}
    	
    	// The socket is still null only when the protocol is not HTTPS. Any such protocol gets a
    	// plain socket, on the HTTP standard port if none is given.
    	if(socket == null || HttpConstants.Protocol.HTTP.isProtocol(address.getProtocol())) {
    		if(port <= 0) {
    			port = HttpConstants.Protocol.HTTP.getStandardPort();
    		}
    		socket = connectSocket(new InetSocketAddress(address.getHost(), port));
    	}

        return socket;
	}
	/**
	 * Builds a MOPS session string
	 * @param address URL of the device
	 * @param user Username used for the MOPS login
	 * @param password Password used for the MOPS login
	 * @return Base64 string containing the MOPS session info
	 */
	public static String buildMopsSessionInfo(final URL address, final String user, final String password) {
		// The socket is closed once login is done. Only the returned string carries the session.
		try(Socket socket = createSocket(address)) {
			HttpClientChannel channel = new HttpClientChannel();
			channel.setSocket(socket);
			MopsClientAuthenticator mopsClient = new MopsClientAuthenticator(channel, 
					new AuthenticationScheme(user, password.getBytes()), 
					AbstractCompanyDefaults.getString("DEVICE_BROWSER_GLOBAL_TITLE"));
			Map<String, String> login = mopsClient.login();
			
			// Keys and values are each Base64 encoded, so ":" and "," cannot appear inside them.
			// For example, "username" becomes "dXNlcm5hbWU=".
			String sessionEncoded = base64("session-key")
					+ ":" + base64(login.get("session-key"));
			String userEncoded = base64("username")
					+ ":" + base64(user);
			String authTypeEncoded = base64("auth-type")
					+ ":" + base64(login.get("authType"));
			String vacmGroupNameEncoded = base64("vacmGroupName")
					+ ":" + base64(login.get("role"));
	
			String keyValuPairs = sessionEncoded + "," 
					+ userEncoded +  "," 
					+ authTypeEncoded +  "," 
					+ vacmGroupNameEncoded;
			
			// The comma-joined pairs are encoded once more as a whole.
			return base64(keyValuPairs);
		} catch (IOException | LoginException ex) {
			// A failed connect or login yields null, not an exception.
			return null;
		}
	}
	/**
	 * Encodes string input into  Base64 string
	 * @param s	The input string
	 * @return	Base64 string
	 */
	private static String base64(final String s) {
		// UTF-8 is used both ways, so the result does not depend on the platform charset.
		byte[] bytes = Base64.getEncoder().encode(s.getBytes(StandardCharsets.UTF_8));
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * Searches for the signer of the certificate
	 * @param cert	Certificate of the signer
	 * @return 	if occurred the signer otherwise the subject DN name of the certificate
	 */
	public static String getSigner(final X509Certificate cert) {
        // Takes the first O= attribute up to the next comma. For example, "CN=x, O=Vendor, C=DE"
        // gives "Vendor"; without O= the full DN is returned.
        Pattern pattern = Pattern.compile("O=([^,]+)");
        Matcher matcher = pattern.matcher(cert.getSubjectDN().getName());
        return matcher.find() ? matcher.group(1) : cert.getSubjectDN().getName();
	}
	/**
	 * Extracts suitable exception message
	 * @param ex Exception from which the exception message shall be extracted
	 * @return exception message
	 */
	public static String getExcMessage(final Throwable ex) {
		// The localized message is preferred over the plain one. A null throwable, or one with no
		// message, gives the fixed text.
		if(ex != null) {
			String msg = ex.getLocalizedMessage();
			if(msg != null) {
				return msg;
			} else {
				msg = ex.getMessage();
				if(msg != null) {
					return msg;
				}
			}
		}
		return "No message available.";
	}
}
