package com.elrorio.inet.scp.events;

import com.elrorio.inet.scp.Scp;
import com.elrorio.util.Parameters;

/**
 * SCP event.
 *
 * @see ScpFileDownloadedEvent
 * @see ScpFileUploadedEvent
 */
public abstract class ScpEvent {

    /**
     * Set once in the constructor after a null check, so subclasses and listeners can rely on a
     * non-null source.
     */
    private final Scp source;

    /**
     * Constructor.
     *
     * @param source Event source, cannot be {@code null}.
     *
     * @throws java.lang.IllegalArgumentException if any parameter is null.
     */
    protected ScpEvent(Scp source) {
        Parameters.assertNotNull(source);
        this.source = source;
    }

    /**
     * Returns the event source.
     *
     * @return Event source.
     */
    public Scp getSource() {
        return source;
    }

    /**
     * Accepts listener.
     *
     * @param listener Event listener, not {@code null}.
     */
    public abstract void accept(ScpEventListener listener);

    /**
     * Subclass overrides replace this text and do not include the source.
     */
    @Override
    public String toString() {
        return "ScpEvent {" +
                "source=" + source +
                '}';
    }
}
