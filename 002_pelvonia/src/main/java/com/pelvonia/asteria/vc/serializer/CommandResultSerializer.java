/*
 * Names CommandResult as the class the SerializableSerializer base works with, so command results
 * travel as messages through the shared serializable-object handling; getTargetClass is the only
 * override.
 */
package com.pelvonia.asteria.vc.serializer;

import com.pelvonia.asteria.communication.serializer.SerializableSerializer;
import com.pelvonia.asteria.vc.command.CommandResult;

//------------------------------------------------------------------------------
//
//  com.pelvonia.asteria.vc.serializer.CommandResultSerializer
//
//    JMS message serializer: CommandResult
//
//------------------------------------------------------------------------------

public class CommandResultSerializer extends SerializableSerializer {

    @Override
    protected Class getTargetClass() {
        return CommandResult.class;
    }

}
