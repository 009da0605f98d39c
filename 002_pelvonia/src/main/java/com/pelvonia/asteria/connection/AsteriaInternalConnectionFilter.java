/*
 * Drops connection entries named asteria_internal unless they are user-defined or the license is
 * above standard.
 */
package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.license.LicenseUtil;

import java.util.Arrays;

public class AsteriaInternalConnectionFilter {

    public static String ASTERIA_INTERNAL = "asteria_internal";

    public static ConnectionEntry[] filterOutFromArray(ConnectionEntry[] source) {
        return Arrays.stream(source)
                .filter(entry -> {
                    // Constant-first equals keeps entries whose name is null; all other names pass
                    // through unchanged.
                    if(ASTERIA_INTERNAL.equals(entry.getName())){
                        if(!entry.isUserDefined() && !LicenseUtil.hasLicenseAboveStandard()){
                            return false;
                        }
                    }
                    return true;
                }).toArray(ConnectionEntry[]::new);
    }
}
