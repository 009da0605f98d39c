/*
 * Binds the inherited Serializable-based serializer to LicenseInfo by returning that class as its
 * target.
 */
package com.pelvonia.asteria.communication.serializer;

import com.pelvonia.asteria.communication.LicenseInfo;

public class LicenseInfoSerializer extends SerializableSerializer {

    @Override
    protected Class getTargetClass() {
        return LicenseInfo.class;
    }

}
