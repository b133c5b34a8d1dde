/*
 * Stand-in for the certificate SDK's hardware token interface. The token is a device that can't
 * be had here: this plain stand-in keeps the token's keys in a software store of its own in the
 * app's private files (see WSecXInterfaceImpl) so that the code using it runs.
 */
package cn.org.bjca.wsecx;

import android.content.Context;

import cn.org.bjca.wsecx.exceptions.AliasErrorException;
import cn.org.bjca.wsecx.exceptions.KeyUseException;
import cn.org.bjca.wsecx.exceptions.P10Exception;
import cn.org.bjca.wsecx.exceptions.RSAKeyPairException;

import java.io.IOException;

public class WSecXInterfaceImpl_HW extends WSecXInterfaceImpl {
    public WSecXInterfaceImpl_HW(Context context) {
        super(context, "wsecx_token");
    }

    /** Answers -1 when the token can't make the pair. */
    @Override
    public int generateRsaKeyPair(String alias, int keyUse, int bits) {
        try {
            return super.generateRsaKeyPair(alias, keyUse, bits);
        } catch (IOException | RSAKeyPairException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /** Answers null when the token holds no key for the alias. */
    @Override
    public String genP10CertRequest(String alias, int keyUse) throws KeyUseException {
        try {
            return super.genP10CertRequest(alias, keyUse);
        } catch (AliasErrorException | P10Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
