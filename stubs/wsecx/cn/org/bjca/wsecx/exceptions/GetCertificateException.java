/* Stand-in for the certificate SDK's exception of this name (the SDK itself can't be had). */
package cn.org.bjca.wsecx.exceptions;

public class GetCertificateException extends Exception {
    public GetCertificateException(String message) {
        super(message);
    }
}
