/*
 * Builds a Trigger whose type string is the lower-cased name of a TriggerType constant and whose
 * default name is the constant's name; for example, FTP yields type "ftp" and name "FTP". Every
 * key, owner, object and detail accessor throws UnsupportedOperationException, so only the base
 * class's type, name and other settings are usable.
 */
package com.pelvonia.asteria.flowengine2.trigger2;

public class GenericTrigger extends Trigger {

    public enum TriggerType {
        FlowInvoker,
        ParallelSubFlow,
        Client,
        CheckPointManager,
        FlowThinClient,
        ManagementConsole,
        TimerComponent,
        ScheduleComponent,
        FTP,
        URL,
        Schedule,
        POP,
        Queue;

        public String typeString() {
            // Lower-casing makes FTP and Schedule match the "ftp" and "schedule" type strings of
            // FTPTrigger and ScheduleTrigger.
            return this.name().toLowerCase();
        }
    }

    private static final long serialVersionUID = 8131478713165158133L;

    public GenericTrigger(TriggerType type) {
        this(type, type.name());
    }

    public GenericTrigger(TriggerType type, String name) {
        this(type.typeString(), name);
    }

    private GenericTrigger(String type, String name) {
        super(type);
        setName(name);
    }

    @Override
    public Object getKey() {
        throw new UnsupportedOperationException("Not implemented, yet");
    }

    @Override
    public Object getRelatedObject() {
        throw new UnsupportedOperationException("Not implemented, yet");
    }

    @Override
    public String getDetailString() {
        throw new UnsupportedOperationException("Not implemented, yet");
    }

    @Override
    public String getOwnerName() {
        throw new UnsupportedOperationException("Not implemented, yet");
    }

    @Override
    public TriggerObject getTriggerObject() {
        throw new UnsupportedOperationException("Not implemented, yet");
    }

    @Override
    public String[] getKeyStrings() {
        throw new UnsupportedOperationException("Not implemented, yet");
    }

}
