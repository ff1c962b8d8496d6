/*
 * Extends CertificateException with the certificate chain that failed and three flags for a failed
 * host check, a self-signed certificate and an unknown CA. DeviceX509TrustManager creates it, sets
 * the chain and the relevant flags, then throws it.
 */
package hmi.browserLauncher.exceptions;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Creates a CertificateReason Exception.
 * This is an extension of the Certificate Exception,
 * and slightly restricts the exception into the reason part.
 */
@SuppressWarnings("serial")
public class CertificateReasonException extends CertificateException{
   
    /**
     * Set by setCertificateChain; the same array reference is kept and returned.
     */
    X509Certificate[] chain;
    /**
     * All three flags start false and become true only through their setters.
     */
    boolean hostcheckfailed = false;
    boolean selfsigned = false;
    boolean unknownca = false;   
    
    public CertificateReasonException(){
        super();
    }
    public CertificateReasonException(String message){
        super(message);
    }
    public void setCertificateChain(X509Certificate[] cert){
        this.chain = cert;
    }
    public X509Certificate[] getCertificateChain(){
        return this.chain;
    }
    public void setHostCheckFail(boolean result){
        this.hostcheckfailed = result;
    }
    public void setUnknownCA(boolean result){
        this.unknownca = result; 
    }
    public void setSelfsigend(boolean result){
        this.selfsigned = result;
    }
    public void getHostCheckFail(boolean result){
        this.hostcheckfailed = result;
    }   
    public void getUnknownCA(boolean result){
        this.unknownca = result;
    }
    public void getSelfsigend(boolean result){
        this.selfsigned = result;
    } 
}
