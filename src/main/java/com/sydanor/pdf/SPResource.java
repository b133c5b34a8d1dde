/*
 * Looks up a resource id by type and name in the context's package, giving 0 when none matches.
 */
package com.sydanor.pdf;

import android.content.Context;

public class SPResource {
    public static int getIdByName(Context context,String tagName, String name) {
        return context.getResources().getIdentifier(name, tagName, context.getPackageName());
    }
}
