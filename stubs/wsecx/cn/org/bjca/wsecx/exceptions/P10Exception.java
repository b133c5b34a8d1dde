/* Stand-in for the certificate SDK's exception of this name (the SDK itself can't be had). */
package cn.org.bjca.wsecx.exceptions;

public class P10Exception extends Exception {
    public P10Exception(String message) {
        super(message);
    }
}
