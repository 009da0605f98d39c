package com.pelvonia.asteria.framework;

/**
 * SystemEvent of processing stop command.
 */
public class StopCommandEvent extends CommandEvent
{
    /**
     * Package-private, so stop commands are created only within this package.
     */
    StopCommandEvent()
    {
        super(1);
    }

    @Override
    public String toString()
    {
        return "StopCommandEvent{}";
    }
}
// end of StopCommandEvent.java
