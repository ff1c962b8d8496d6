package hmi.network.base.utils;

/**
 * Credentials of a login: user name and password. A scheme built from credentials carries no session key
 * yet, so the login has to ask the device for one.
 */
public class AuthenticationScheme {

    private final String userName;
    private final byte[] password;

    public AuthenticationScheme(String userName, byte[] password) {
        this.userName = userName;
        this.password = password.clone();
    }

    public String getUserName() {
        return userName;
    }

    public byte[] getPassword() {
        return password.clone();
    }

    /** @return the session key of an existing session; null, as the scheme holds credentials only */
    public String getSessionKey() {
        return null;
    }
}
