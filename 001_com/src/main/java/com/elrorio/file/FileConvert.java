/*
 * Rewrites a text file so that one kind of line terminator is replaced with another, and notifies
 * registered listeners after each successful conversion. Each named pair method passes two of the
 * three terminator strings to convert, writing either to a separate output file or back onto the
 * input. convert reads lines with a LineReader and writes them through a buffered writer. When
 * input and output are the same file, it writes to a temporary file and then moves that over the
 * original.
 */
package com.elrorio.file;

import com.elrorio.util.IOTools;
import com.elrorio.util.LineReader;
import com.elrorio.util.Parameters;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class FileConvert {
    private static final String MSDOS = "\r\n";
    private static final String UNIX = "\n";
    private static final String MAC = "\r";
    private String characterEncoding;
    /**
     * A CopyOnWriteArraySet keeps one entry for a listener added twice. fireFileConverted iterates
     * over a snapshot, so listeners may add or remove themselves during notification.
     */
    private Set<FileConvertListener> listeners;

    public FileConvert(String characterEncoding) {
        this.characterEncoding = characterEncoding;
        listeners = new CopyOnWriteArraySet<FileConvertListener>();
    }

    public FileConvert() {
        this(null);
    }

    public String getCharacterEncoding() {
        return characterEncoding;
    }

    public void setCharacterEncoding(String characterEncoding) {
        this.characterEncoding = characterEncoding;
    }

    public void addFileConvertListener(FileConvertListener listener) {
        Parameters.assertNotNull(listener);
        listeners.add(listener);
    }

    public void removeFileConvertListener(FileConvertListener listener) {
        listeners.remove(listener);
    }

    public void dosToUnix(File input, File output) throws IOException {
        convert(input, MSDOS, output, UNIX);
    }

    public void dosToUnix(File input) throws IOException {
        convert(input, MSDOS, input, UNIX);
    }

    public void dosToMac(File input, File output) throws IOException {
        convert(input, MSDOS, output, MAC);
    }

    public void dosToMac(File input) throws IOException {
        convert(input, MSDOS, input, MAC);
    }

    public void unixToDos(File input, File output) throws IOException {
        convert(input, UNIX, output, MSDOS);
    }

    public void unixToDos(File input) throws IOException {
        convert(input, UNIX, input, MSDOS);
    }

    public void unixToMac(File input, File output) throws IOException {
        convert(input, UNIX, output, MAC);
    }

    public void unixToMac(File input) throws IOException {
        convert(input, UNIX, input, MAC);
    }

    public void macToDos(File input, File output) throws IOException {
        convert(input, MAC, output, MSDOS);
    }

    public void macToDos(File input) throws IOException {
        convert(input, MAC, input, MSDOS);
    }

    public void macToUnix(File input, File output) throws IOException {
        convert(input, MAC, output, UNIX);
    }

    public void macToUnix(File input) throws IOException {
        convert(input, MAC, input, UNIX);
    }

    public void convert(File input, String inputTerminator, File output, String outputTerminator) throws IOException {
        File zout = null;
        boolean inputEqualsOutput = false;

        //If the input and output files are the same,
        //copy the output to a temporary file to avoid any file conflicts
        if (input.equals(output)) {
            inputEqualsOutput = true;
            // The prefix comes from the current time in milliseconds, and the file is created in
            // the default temporary directory.
            zout = File.createTempFile(Long.toString(System.currentTimeMillis()), ".tmp");
        }
        else {
            zout = output;
        }

        FileInputStream fin = null;
        FileOutputStream fout = null;

        try {
            fin = new FileInputStream(input);
            fout = new FileOutputStream(zout);
            // Characters are encoded with the platform default charset.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fout, Charset.defaultCharset()));
            String line;
            LineReader reader = new LineReader(fin, inputTerminator.toCharArray());

            while ((line = reader.readLine()) != null) {
                writer.write(line);

                // A terminator is written only after lines the reader reports as delimited, so a
                // last line without a terminator stays without one.
                if (reader.hasDelimiter())
                    writer.write(outputTerminator);
            }

            // The streams are closed before the move, so the temporary file is complete and no
            // longer open when it replaces the output.
            writer.flush();
            writer.close();
            fin.close();
            fout.close();

            if (inputEqualsOutput) {
                FileUtils utils = new FileUtils();
                utils.move(zout, output);
            }

            // Listeners are told only after the whole conversion and any move succeed; an
            // IOException skips this call.
            fireFileConverted(input, output);
        }
        finally {
            // Closing again here covers the exception path, where the explicit closes above may
            // not have run.
            IOTools.close(fin);
            IOTools.close(fout);
        }
    }

    @Override
    public String toString() {
        return "FileConvert {" +
            "characterEncoding='" + characterEncoding + '\'' +
            ", listeners=" + listeners +
            '}';
    }

    /**
     * Builds one event and passes it to each listener in turn; an exception from a listener stops
     * the ones after it.
     */
    protected void fireFileConverted(File input, File output) {
        FileConvertedEvent event = new FileConvertedEvent(this, input, output);
        for (FileConvertListener listener : listeners)
            listener.fileConverted(event);
    }
}
