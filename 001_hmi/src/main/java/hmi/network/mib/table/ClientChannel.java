package hmi.network.mib.table;

import hmi.network.base.callback.AsyncCallback;
import hmi.network.sql_lite.LogoutException;

import java.util.Map;
import java.util.logging.Logger;

/**
 * A channel to a device's management interface.
 */
public interface ClientChannel {

    /** Told the session values (e.g. "session-key") after a successful login. */
    interface AuthenticationListener {
        void afterLogin(Map<String, String> session);
    }

    /**
     * Opens, uses and closes a session on a device: login, authorisation of each request, password change, logout.
     */
    abstract class SessionHandler {

        protected static final Logger LOGGER = Logger.getLogger(SessionHandler.class.getName());

        protected AuthenticationListener authenticationListener;

        /** Adds the session's authorisation to a request. */
        public abstract void preRequest(MibMessage msg);

        /** @return the session values: "session-key", and the device's "authType" and "role" */
        public abstract Map<String, String> login() throws LoginException;

        /**
         * The asynchronous form of login(); the callback gets the same session values or the
         * failure.
         */
        public abstract void login(AsyncCallback<Map<String, String>> callback);

        public abstract void setLoginTimeout(int loginTimeoutMillis);

        /**
         * An Integer, unlike the login timeout, so null can be passed.
         */
        public abstract void setLogoutTimeout(Integer logoutTimeoutMillis);

        public abstract void close(AsyncCallback callback);

        /**
         * Blocking logout; fails when the logout cannot be sent or is not answered.
         */
        public abstract void close() throws LogoutException;

        /**
         * The callback reports whether the device took the new password.
         */
        public abstract void pwChange(String newPassword, AsyncCallback callback);
    }
}
