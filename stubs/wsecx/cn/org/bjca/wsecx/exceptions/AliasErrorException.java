/* Stand-in for the certificate SDK's exception of this name (the SDK itself can't be had). */
package cn.org.bjca.wsecx.exceptions;

public class AliasErrorException extends Exception {
    public AliasErrorException(String message) {
        super(message);
    }
}
