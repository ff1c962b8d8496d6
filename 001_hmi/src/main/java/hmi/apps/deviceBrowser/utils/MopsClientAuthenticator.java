/*
 * Logs a client in and out of a device over an HTTP tunnel channel, and changes the user's
 * password. Login posts the credentials as XML to the login path and reads the reply from the
 * channel's input stream on the calling thread. It keeps the returned session key, which
 * preRequest then puts into an authorization header on later requests. If the authentication
 * scheme already carries a session key, login skips the network and reports that key. Logout and
 * password change write to the same channel and block on channel.receive; their callback variants
 * still do this work on the calling thread. The XML helper is created lazily before login or
 * password change, and the message builders that use it depend on that order.
 */
package hmi.apps.deviceBrowser.utils;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.common.concurrent.Scheduler;
import hmi.dom.base.ParseException;
import hmi.dom.base.ValidateException;
import hmi.dom.base.XmlDocHelper;
import hmi.dom.base.XmlJavaDocHelper;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.http.HttpMessage;
import hmi.network.http.tunnel.HttpClientChannel;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mib.table.LoginException;
import hmi.network.mib.table.MibMessage;
import hmi.network.mops.MopsAuthenticatorUtils;
import hmi.network.sql_lite.LogoutException;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.regex.Pattern;

/**
 * Authenticates the client with MOPS login, logout and password change messages.
 */
public class MopsClientAuthenticator extends ClientChannel.SessionHandler
{

    /**
     * User-agent header value sent with every login, logout and password-change request.
     */
    private static final String USER_AGENT_VALUE = "WebInterface";

    /**
     * Set only by the public constructors; the protected constructor leaves it null, and every
     * method that writes to or reads from the channel relies on it being set.
     */
    @GwtIncompatible
    private HttpClientChannel channel;

    /**
     * Created on first use by initJavaDocHelper; it is protected, so a subclass may supply its own
     * before login.
     */
    protected XmlDocHelper docHelper;
    
    /**
     * Null until a login succeeds; set either from the scheme's preset key or from the parsed
     * login reply, and read by preRequest and both close methods.
     */
    protected String sessionKey;
    protected AuthenticationScheme authenticationScheme;

    private final String appName;
    private final Map<String, String> properties;
    
    /**
     * A null timeout keeps the channel's current socket timeout. Login restores the previous
     * timeout afterwards, but logout leaves its timeout in place.
     */
    protected Integer loginTimeout;
    protected Integer logoutTimeout;
    
   
    @GwtIncompatible
    public MopsClientAuthenticator( HttpClientChannel channel, AuthenticationScheme authenticationScheme, String appName, Map<String,String> properties )
    {
        this.authenticationScheme = authenticationScheme;
        this.channel = channel;
        this.appName = appName;
        this.properties = properties;
    }

    /**
     * Leaves properties null, and that null is passed on to the login body builder.
     */
    @GwtIncompatible
    public MopsClientAuthenticator( HttpClientChannel channel, AuthenticationScheme authenticationScheme, String appName )
    {
        this.authenticationScheme = authenticationScheme;
        this.channel = channel;
        this.appName = appName;
        this.properties = null;
    }

    protected MopsClientAuthenticator( AuthenticationScheme authenticationScheme, String appName, Map<String,String> properties )
    {
        this.authenticationScheme = authenticationScheme;
        this.appName = appName;
        this.properties = properties;
    }

    @Override
    public void preRequest( MibMessage mibMsg )
    {
        // Before any login the key is null, and string concatenation then yields the header value
        // "Mops null".
        preRequest( mibMsg, getSessionKey() );
    }

    protected final void preRequest( MibMessage mibMsg, String sessionKey )
    {
        LOGGER.fine( "Authentication message with session-key: " + sessionKey );
        // The cast requires the message to be an HttpMessage; any other MibMessage type throws
        // ClassCastException.
        addAuthorizationHeader( (HttpMessage)mibMsg, sessionKey );
    }

    private void addAuthorizationHeader( HttpMessage sendMsg, String sessionKey )
    {
        // A key such as abc123 produces the header value "Mops abc123".
        sendMsg.setRequestProperty( "authorization", "Mops " + sessionKey );
    }

    @Override
    @GwtIncompatible
    public Map<String,String> login() throws LoginException
    {
        // The helper is created before the branch, even though only doLogin uses it.
        initJavaDocHelper();

        return authenticationScheme.getSessionKey() != null ? buildSessionMap() : doLogin();
    }

    @Override
    @GwtIncompatible
    public void login( AsyncCallback<Map<String,String>> callback )
    {
        // A preset key is reported through onSuccess right away, not deferred, and no XML helper
        // is created on this path.
        if( authenticationScheme.getSessionKey() != null )
        {
            callback.onSuccess( buildSessionMap() );
        }
        else
        {
            initJavaDocHelper();

            try
            {
                // The network exchange blocks here on the caller's thread; only the delivery of
                // the result is deferred.
                final SortedMap<String,String> result = doLogin();
                
                Scheduler.get().scheduleDeferred( () -> callback.onSuccess( result ) );
            }
            catch( LoginException loginEx )
            {
                sendOnFailureDeferred( callback, loginEx );
            }

        }
    }

    /**
     * Copies the scheme's key into sessionKey so that preRequest and logout use it. The listener
     * receives the same map instance that is returned, so any change it makes is visible to the
     * caller.
     */
    private Map<String,String> buildSessionMap()
    {
        Map<String,String> sessionMap = new TreeMap<String,String>();
        sessionKey = authenticationScheme.getSessionKey();
        sessionMap.put( "session-key", authenticationScheme.getSessionKey() );
        
        if( authenticationListener != null )
        {
            authenticationListener.afterLogin( sessionMap );
        }
        return sessionMap;
    }

    @GwtIncompatible
    private void initJavaDocHelper()
    {
        // A helper that already exists, including one set by a subclass, is kept.
        if( docHelper == null )
        {
            docHelper = new XmlJavaDocHelper();
        }
    }

    @Override
    public final void setLoginTimeout( int loginTimeoutMillis )
    {
        // The int is boxed, so this setter cannot clear the timeout; the logout setter takes an
        // Integer and can be set back to null.
        loginTimeout = loginTimeoutMillis;
    }

    @Override
    public final void setLogoutTimeout( Integer logoutTimeoutMillis )
    {
        logoutTimeout = logoutTimeoutMillis;
    }

    @GwtIncompatible
    private SortedMap<String,String> doLogin() throws LoginException
    {
        HttpMessage loginMsg = buildLoginMessage();
        // The host header uses getHostString, which gives the hostname or literal without a
        // reverse lookup. Unlike pwChange, this code assumes a remote address is present.
        loginMsg.setRequestProperty( "host", ((InetSocketAddress)channel.getRemoteSocketAddress()).getHostString() );

        byte[] completeMsg = loginMsg.getCompleteMsg();

        // Only the length is logged, because the body carries the password.
        LOGGER.log( Level.FINEST, "Send login message ({0} bytes)", completeMsg.length );

        try
        {
            channel.write( completeMsg );
        }
        catch( IOException ex )
        {
            // The IOException itself is not attached; callers see only the SEND type.
            throw new LoginException( LoginException.Type.SEND );
        }

        LOGGER.log( Level.FINE, "successfully send login message" );

        final int timeoutMillis;
        try
        {
            // The socket timeout in force before login is captured here so the finally block can
            // put it back.
            timeoutMillis = channel.getSoTimeout();
        }
        catch( SocketException ex )
        {
            throw new LoginException( LoginException.Type.SOCKET_CONFIGURE_ERROR );
        }

        try
        {
            if( loginTimeout != null )
            {
                try
                {
                    channel.setSoTimeout( loginTimeout );
                }
                catch( SocketException ex )
                {
                    throw new LoginException( LoginException.Type.SOCKET_CONFIGURE_ERROR );
                }
            }

            HttpMessage receivedMsg;
            try
            {
                // Reads and parses the reply straight from the stream, so it blocks up to the
                // socket timeout. Any IOException raised here, such as a read timeout, becomes a
                // RECEIVE error.
                receivedMsg = new HttpMessage( channel.getInputStream() );
                if(receivedMsg.getContent() == null) {      // no content after a lost connection
                    // Closing the socket here makes the later timeout restore fail with a
                    // SocketException. The isClosed check in the finally block suppresses that
                    // failure, so RECEIVE is what the caller sees.
                    closeFromLoginProcedure();
                    throw new LoginException( LoginException.Type.RECEIVE ); 
                }
            }
            catch( IOException ex )
            {
                throw new LoginException( LoginException.Type.RECEIVE );
            }

            // A 200 reply yields the session map, a 401 reply yields a password-change or
            // authorization failure, and every other status becomes an HTTP-specific
            // LoginException.
            switch( receivedMsg.getStatusCode() )
            {
                case ST_SUCCESS_OK:
                    // Logs the full reply body at FINER, including the session key.
                    LOGGER.log( Level.FINER, "Received HTTP content for login:\n {0}", new String( receivedMsg.getContent() ) );
                    MopsAuthenticatorUtils.LoginResponse response;
                    try
                    {
                        // A parse failure and a validation failure map to different LoginException
                        // types, so callers can tell malformed XML from content that does not
                        // validate.
                        response = MopsAuthenticatorUtils.parseLoginOk( docHelper, new String( receivedMsg.getContent() ) );
                    }
                    catch( ParseException pe )
                    {
                        throw new LoginException( LoginException.Type.RESPONSE_PARSE_ERROR );
                    }
                    catch( ValidateException ve )
                    {
                        throw new LoginException( LoginException.Type.LOGIN_RESPONSE_VALIDATE_ERROR );
                    }
                    // The key is stored before the listener is notified and before the return, so
                    // requests made afterwards through preRequest carry it.
                    sessionKey = response.getSessionKey();
                    LOGGER.log( Level.FINE, "New session-key: {0}", sessionKey );
                    
                    if( authenticationListener != null )
                    {
                        // buildMap runs twice here, so the listener gets a separate map from the
                        // one returned to the caller.
                        authenticationListener.afterLogin( buildMap( response ) );
                    }
                    
                    return buildMap( response );
                case CT_UNAUTHORIZED:
                    // The content cannot be null here, because a null body was already rejected
                    // after the read. An empty body, or one that does not request a password
                    // change, falls through to AUTHORIZATION_FAILED.
                    if( receivedMsg.getContent().length != 0 )
                    {
                        try
                        {
                            final boolean pwChange = MopsAuthenticatorUtils.parsePasswordChangeRequest( docHelper, new String( receivedMsg.getContent() ) );
                            if( pwChange )
                            {
                                throw new LoginException( LoginException.Type.PW_CHANGE_REQUESTED );
                            }
                        }
                        catch( ParseException pe )
                        {
                            throw new LoginException( LoginException.Type.RESPONSE_PARSE_ERROR );
                        }
                        catch( ValidateException ve )
                        {
                            throw new LoginException( LoginException.Type.LOGIN_RESPONSE_VALIDATE_ERROR );
                        }
                    }
                    throw new LoginException( LoginException.Type.AUTHORIZATION_FAILED );
                default:
                    throw LoginException.buildHttpException( receivedMsg.getStatusCode() );
            }
        }
        finally
        {
            // restore the socket timeout that was set before the login
            try
            {
                // Runs on every exit, including the successful return. A SOCKET_CONFIGURE_ERROR
                // thrown from here replaces any exception or return value already pending, as Java
                // finally semantics dictate.
                channel.setSoTimeout( timeoutMillis );
            }
            catch( SocketException ex )
            {
                if( !channel.isClosed() ) // closed after a lost connection: its receive error stands
                {
                    throw new LoginException( LoginException.Type.SOCKET_CONFIGURE_ERROR );
                }
            }
        }
    }

    private void sendOnFailureDeferred( final AsyncCallback<Map<String,String>> callback, final Exception e )
    {
        // Delivers the failure later through the scheduler instead of within the caller's stack
        // frame.
        Scheduler.get().scheduleDeferred(() -> callback.onFailure(e));
    }

    @Override
    @GwtIncompatible
    public void close( final AsyncCallback callback )
    {
        // Uses whatever key the last login left behind.
        HttpMessage logoutMsg = buildLogoutMessage( getSessionKey() );
        logoutMsg.setRequestProperty( "host", ((InetSocketAddress)channel.getRemoteSocketAddress()).getHostString() );

        byte[] completeMsg = logoutMsg.getCompleteMsg();

        // At FINEST this logs the whole request, including the authorization header and its
        // session key.
        LOGGER.log( Level.FINEST, "Send logout message: {0}", new String( completeMsg ) );

        try
        {
            channel.write( completeMsg );
        }
        catch( IOException ioe )
        {
            // A send failure reaches the callback immediately, while the outcome of the reply is
            // deferred.
            callback.onFailure( new LogoutException( LogoutException.Type.SEND, ioe ) );
            return;
        }

        LOGGER.log( Level.FINEST, "ok, successfully send logout message" );

        if( logoutTimeout != null )
        {
            try
            {
                // The logout timeout stays on the channel afterwards; nothing restores the
                // previous value.
                channel.setSoTimeout( logoutTimeout );
            }
            catch( SocketException ex )
            {
                // A failure to configure the socket is reported with the RECEIVE type.
                callback.onFailure( new LogoutException( LogoutException.Type.RECEIVE ) );
                return;
            }
        }
        // Blocks on the calling thread; a null result is treated as no reply.
        final HttpMessage receivedMsg = channel.receive();
        LOGGER.log( Level.FINEST, "Received response for logout:\n {0}", receivedMsg );
        // Success carries no value; only the presence of a reply is checked, and its status code
        // is ignored.
        Scheduler.get().scheduleDeferred(() -> { if(receivedMsg == null) { callback.onFailure( new LogoutException( LogoutException.Type.RECEIVE ) ); } else { callback.onSuccess( null ); } });
    }

    @Override
    @GwtIncompatible
    public void close() throws LogoutException
    {
        // Unlike the callback variant, this version returns silently when the send or the timeout
        // setup fails; only a missing reply throws.
        HttpMessage logoutMsg = buildLogoutMessage( getSessionKey() );
        logoutMsg.setRequestProperty( "host", ((InetSocketAddress)channel.getRemoteSocketAddress()).getHostString() );

        byte[] completeMsg = logoutMsg.getCompleteMsg();

        LOGGER.log( Level.FINEST, "Send logout message: {0}", new String( completeMsg ) );

        try
        {
            channel.write( completeMsg );
        }
        catch( IOException ioe )
        {
            return;
        }

        LOGGER.log( Level.FINEST, "ok, successfully send logout message" );

        if( logoutTimeout != null )
        {
            try
            {
                channel.setSoTimeout( logoutTimeout );
            }
            catch( SocketException ex )
            {
                return;
            }
        }
        final HttpMessage receivedMsg = channel.receive();
        LOGGER.log( Level.FINEST, "Received response for logout:\n {0}", receivedMsg );
        if( receivedMsg == null )
        {
            throw new LogoutException( LogoutException.Type.RECEIVE );
        }
    }

    @Override
    @GwtIncompatible
    public void pwChange( String newPassword, final AsyncCallback callback )
    {
        // The password-change body is built with the XML helper, so the helper must exist first.
        initJavaDocHelper();
        HttpMessage pwChangeMsg = buildPasswordChangeMessage( newPassword );
        InetSocketAddress socketAddress = ((InetSocketAddress)channel.getRemoteSocketAddress());
        // A null remote address means no host header is added, instead of the NullPointerException
        // that login and logout would raise.
        if(socketAddress != null){
        	String paramHost = socketAddress.getHostString();
        	if(Inet6Address.class.isInstance(socketAddress.getAddress())){
        		// IPv6 host header: bracketed address without zone id
        		paramHost = "["+socketAddress.getAddress().getHostAddress()+"]";
                // For example, fe80::1%eth0 first becomes "[fe80::1%eth0]"; the pattern matches
                // "%eth0]" and replaces it with "]", which gives "[fe80::1]".
                paramHost =  Pattern.compile("%.+\\]").matcher( paramHost ).replaceFirst( "]" );
        	}
        	
        	pwChangeMsg.setRequestProperty( "host", paramHost);
    	}

        byte[] completeMsg = pwChangeMsg.getCompleteMsg();

        LOGGER.log( Level.FINEST, "Send pwChange message ({0} bytes)", completeMsg.length );

        try
        {
            channel.write( completeMsg );
        }
        catch( IOException ex )
        {
            // Unlike login, the raw IOException is passed on without wrapping.
            callback.onFailure( ex );
            return;
        }

        LOGGER.log( Level.FINE, "successfully send pwChange message" );

        // Blocks on the calling thread; every callback in this method is invoked directly, with
        // nothing deferred.
        final HttpMessage receivedMsg = channel.receive();
        LOGGER.log( Level.FINEST, "Received response for pwChange:\n {0}", receivedMsg );
        if( receivedMsg == null )
        {
            callback.onFailure( new LoginException( LoginException.Type.RECEIVE ) );
            return;
        }

        switch( receivedMsg.getStatusCode() )
        {
            case ST_SUCCESS_OK:
                try
                {
                    // A true parse result means the device accepted the new password; false maps
                    // to AUTHORIZATION_FAILED.
                    if( MopsAuthenticatorUtils.parsePasswordChangeResponse(docHelper, new String( receivedMsg.getContent() ) ) )
                    {
                        callback.onSuccess( null );
                    }
                    else
                    {
                        LOGGER.fine( "GwtHttpClientChannel.sendRequest (onResponseReceived) pw change failed" );
                        callback.onFailure( new LoginException( LoginException.Type.AUTHORIZATION_FAILED ) );
                    }
                }
                catch( ParseException | ValidateException ex )
                {
                    LOGGER.fine( "GwtHttpClientChannel.sendRequest (onResponseReceived) invalid content" );
                    callback.onFailure( new LoginException( LoginException.Type.RESPONSE_PARSE_ERROR ) );
                }
                break;
            default:
                // There is no 401-specific handling here, so an unauthorized reply becomes a
                // generic HTTP exception.
                callback.onFailure( LoginException.buildHttpException( receivedMsg.getStatusCode() ) );
        }
    }

    /**
     * The body comes from the scheme's user name and password, the application name and the
     * optional properties, so docHelper must be set before this is called. getBytes uses the
     * platform default charset.
     */
    protected final HttpMessage buildLoginMessage()
    {
        HttpMessage msg = HttpMessage.buildRequestMessage( HttpMessage.Method.POST, "/mops_login" );
        msg.setRequestProperty( "accept", "application/xml" );        
        msg.setRequestProperty( "content-type", "application/xml" );
        msg.setRequestProperty( "user-agent", USER_AGENT_VALUE );
        msg.setRequestProperty( "connection", "Keep-Alive" );
        msg.setRequestProperty( "cache-control", "no-cache" );
        msg.setContent( MopsAuthenticatorUtils.buildLogin( docHelper, authenticationScheme.getUserName(), new String( authenticationScheme.getPassword() ),appName,properties ).getBytes() );        
        return msg;
    }

    /**
     * Carries no body, only the session-key header, so it works without the XML helper.
     */
    protected HttpMessage buildLogoutMessage( String sessionKey )
    {
        HttpMessage msg = HttpMessage.buildRequestMessage( HttpMessage.Method.POST, "/mops_logout" );
        addAuthorizationHeader( msg, sessionKey );
        msg.setRequestProperty( "user-agent", USER_AGENT_VALUE );
        msg.setRequestProperty( "connection", "Keep-Alive" );
        msg.setRequestProperty( "cache-control", "no-cache" );
        return msg;
    }

    /**
     * The body carries the current credentials from the scheme together with the new password.
     */
    protected HttpMessage buildPasswordChangeMessage( String newPassword )
    {
        HttpMessage msg = HttpMessage.buildRequestMessage( HttpMessage.Method.POST, "/mops_changePassword" );
        msg.setRequestProperty( "accept", "application/xml" );
        msg.setRequestProperty( "content-type", "application/xml" );
        msg.setRequestProperty( "user-agent", USER_AGENT_VALUE );
        msg.setRequestProperty( "connection", "Keep-Alive" );
        msg.setRequestProperty( "cache-control", "no-cache" );
        msg.setContent(MopsAuthenticatorUtils.buildPasswordChange( docHelper, authenticationScheme.getUserName(), new String( authenticationScheme.getPassword() ), newPassword ).getBytes());
        return msg;
    }

    @GwtIncompatible
    private void closeFromLoginProcedure()
    {
        // An IOException while closing is ignored, because login throws a RECEIVE error right
        // after this call.
        try
        {
            channel.closeSocket();
        }
        catch( IOException e )
        {
        }
    }
    
    protected final String getSessionKey()
    {
        return sessionKey;
    }
    
    /**
     * Uses the same "session-key" entry as buildSessionMap, so callers find the key under one name
     * whichever login path ran. The TreeMap orders the entries as authType, role, session-key.
     */
    protected final SortedMap<String,String> buildMap( MopsAuthenticatorUtils.LoginResponse response )
    {
        SortedMap<String,String> map = new TreeMap<String,String>();
        map.put( "authType", response.getAuthType() );
        map.put( "role", response.getRole() );
        map.put( "session-key", response.getSessionKey() );
        return map;
    }

}
