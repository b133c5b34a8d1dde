/* Stand-in for the certificate SDK's exception of this name (the SDK itself can't be had). */
package cn.org.bjca.wsecx.exceptions;

public class RSAPubKeyEncryptException extends Exception {
    public RSAPubKeyEncryptException(String message) {
        super(message);
    }
}
