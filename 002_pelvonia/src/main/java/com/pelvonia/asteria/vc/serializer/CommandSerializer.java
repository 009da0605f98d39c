/*
 * Binds the SerializableSerializer base to CommandWrapper, so commands are serialized through
 * their wrapper type instead of a bare command class.
 */
package com.pelvonia.asteria.vc.serializer;

import com.pelvonia.asteria.communication.serializer.SerializableSerializer;

//------------------------------------------------------------------------------
//
//  com.pelvonia.asteria.vc.serializer.CommandSerializer
//
//    JMS message serializer: Command
//
//------------------------------------------------------------------------------

public class CommandSerializer extends SerializableSerializer {

    @Override
    protected Class getTargetClass() {
        // CommandWrapper resolves from this same package, since no import names it.
        return CommandWrapper.class;
    }

}
