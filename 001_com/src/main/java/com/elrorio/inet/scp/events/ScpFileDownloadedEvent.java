package com.elrorio.inet.scp.events;

import com.elrorio.inet.scp.Scp;
import com.elrorio.util.Parameters;

/**
 * File downloaded event.
 */
public class ScpFileDownloadedEvent extends ScpEvent {

    /**
     * Only the filename is checked for null; size and time are stored as given, so zero or
     * negative values pass through unchanged.
     */
    private final String filename;
    private final long size;
    private final long time;

    /**
     * Constructor
     *
     * @param source Event source, cannot be {@code null}.
     * @param filename Filename, cannot be {@code null}.
     * @param size File size.
     * @param time File modification time.
     *
     * @throws java.lang.IllegalArgumentException if any parameter is null.
     */
    public ScpFileDownloadedEvent(Scp source, String filename, long size, long time) {
        // super runs first, so a null source is rejected before the filename is checked.
        super(source);
        Parameters.assertNotNull(filename);
        this.filename = filename;
        this.size = size;
        this.time = time;
    }

    /**
     * Returns file name.
     *
     * @return File name.
     */
    public String getFilename() {
        return filename;
    }

    /**
     * Returns file size.
     *
     * @return File size.
     */
    public long getSize() {
        return size;
    }

    /**
     * Returns file modification time.
     *
     * @return File modification time.
     */
    public long getTime() {
        return time;
    }

    /**
     * Double dispatch: the event picks the callback, so a listener sees downloads only through
     * download(...).
     */
    @Override
    public void accept(ScpEventListener listener) {
        listener.download(this);
    }

    @Override
    public String toString() {
        return "ScpFileDownloadedEvent {" +
                "filename='" + filename + '\'' +
                ", size=" + size +
                ", time=" + time +
                '}';
    }
}
