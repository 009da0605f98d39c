package com.elrorio.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channel;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Static stream helpers. The close overloads never throw: null is ignored and any Throwable,
 * Errors included, is logged at WARNING. This lets them sit in finally blocks without hiding the
 * exception already in flight.
 */
public class IOTools {
    public static final int EOF = -1;

    public static IOException ioException(Throwable error) {
        return ExceptionTools.ioException(error);
    }

    public static void close(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (Throwable e) {
            IOTools.logError("Error closing stream.", e);
        }
    }

    public static void close(OutputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (Throwable e) {
            IOTools.logError("Error closing stream.", e);
        }
    }

    /**
     * Each close swallows its own failure, so out is still closed when closing in fails.
     */
    public static void close(InputStream in, OutputStream out) {
        close(in);
        close(out);
    }

    public static void close(Reader reader) {
        if (reader == null) {
            return;
        }
        try {
            reader.close();
        } catch (Throwable e) {
            IOTools.logError("Error closing reader.", e);
        }
    }

    public static void close(Writer writer) {
        if (writer == null) {
            return;
        }
        try {
            writer.close();
        } catch (Throwable e) {
            IOTools.logError("Error closing writer.", e);
        }
    }

    public static void close(Socket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (Throwable e) {
            IOTools.logError("Error closing socket.", e);
        }
    }

    public static void close(ServerSocket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (Throwable e) {
            IOTools.logError("Error closing socket.", e);
        }
    }

    public static void close(DatagramSocket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (Throwable e) {
            IOTools.logError("Error closing socket.", e);
        }
    }

    /**
     * HttpURLConnection is not Closeable, so disconnect is the release step here.
     */
    public static void close(HttpURLConnection connection) {
        if (connection == null) {
            return;
        }
        try {
            connection.disconnect();
        } catch (Throwable e) {
            IOTools.logError("Error closing connection.", e);
        }
    }

    /**
     * Overloads are picked at compile time. This one covers any Closeable the typed overloads do
     * not, and differs from them only in the log message.
     */
    public static void close(Closeable target) {
        if (target == null) {
            return;
        }
        try {
            target.close();
        } catch (Throwable e) {
            IOTools.logError("Error closing closeable.", e);
        }
    }

    public static void close(RandomAccessFile file) {
        if (file == null) {
            return;
        }
        try {
            file.close();
        } catch (Throwable e) {
            IOTools.logError("Error closing file.", e);
        }
    }

    public static void close(Channel channel) {
        if (channel == null) {
            return;
        }
        try {
            channel.close();
        } catch (Throwable e) {
            IOTools.logError("Error closing channel.", e);
        }
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Read stream and write it to the specified output stream.
     *
     * @param in         input stream to read data from
     * @param out        output stream to write data to
     * @param bufferSize buffer size
     * @return number of bytes transfered
     * @throws IOException on I/O error
     */
    public static long copy(InputStream in, OutputStream out, int bufferSize)
        throws IOException {
        // bufferSize must be at least 1. A negative size throws NegativeArraySizeException, and
        // with 0 each read returns 0, so the loop never reaches EOF. Neither stream is flushed or
        // closed; the caller owns both.
        byte[] buf = new byte[bufferSize];
        long total = 0;
        int read;
        // A read may fill only part of buf, so exactly read bytes are written and counted. The
        // total is a long, so transfers past 2 GiB are counted correctly.
        while ((read = in.read(buf)) != IOTools.EOF) {
            out.write(buf, 0, read);
            total += read;
        }
        return total;
    }

    /**
     * Read input stream and write it to output stream.
     *
     * @param in  input stream
     * @param out output stream
     * @return number of bytes transfered
     * @throws IOException on I/O error
     */
    public static long copy(InputStream in, OutputStream out)
        throws IOException {
        return copy(in, out, 1024);
    }

    /**
     * Read input stream and write it to specified file.
     *
     * @param in         input stream
     * @param file       output file
     * @param bufferSize buffer size
     * @return number of bytes transfered
     * @throws IOException on I/O error
     */
    public static long copy(InputStream in, File file, int bufferSize)
        throws IOException {
        // Files.newOutputStream with no options creates the file or truncates an existing one.
        // Only the file stream is closed here; in stays open.
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            return copy(in, out, bufferSize);
        }
    }

    /**
     * Read input stream and write it to specified file.
     *
     * @param in   input stream
     * @param file output file
     * @return number of bytes transfered
     * @throws IOException on I/O error
     */
    public static long copy(InputStream in, File file)
        throws IOException {
        return copy(in, file, 1024);
    }

    /**
     * Read file and write it to the specified output stream.
     *
     * @param file       file to read data from
     * @param out        output stream to write data to
     * @param bufferSize buffer size
     * @return number of bytes transfered
     * @throws IOException on I/O error
     */
    public static long copy(File file, OutputStream out, int bufferSize)
        throws IOException {
        // Only the file stream is closed; out is neither flushed nor closed.
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return copy(in, out, bufferSize);
        }
    }

    /**
     * Read file and write it to the specified output stream.
     *
     * @param file file to read data from
     * @param out  output stream to write data to
     * @return number of bytes transfered
     * @throws IOException on I/O error
     */
    public static long copy(File file, OutputStream out)
        throws IOException {
        return copy(file, out, 1024);
    }

    /**
     * Read from reader and write data to writer.
     *
     * @param in         reader to read from
     * @param out        writer to write to
     * @param bufferSize buffer size
     * @return number of characters transfered
     * @throws IOException on I/O error
     */
    public static long copy(Reader in, Writer out, int bufferSize)
        throws IOException {
        // Same rules as the byte copy: bufferSize must be at least 1, and neither side is flushed
        // or closed.
        char[] buf = new char[bufferSize];
        long total = 0;
        int read;
        while ((read = in.read(buf)) != IOTools.EOF) {
            out.write(buf, 0, read);
            total += read;
        }
        return total;
    }

    /**
     * Read from buffered reader and write data to buffered writer.
     *
     * @param in  buffered reader to read from
     * @param out buffered writer to write to
     * @throws IOException on I/O error
     */
    public static void copy(BufferedReader in, BufferedWriter out)
        throws IOException {
        // Output line breaks are the platform separator written by newLine, whatever the input
        // used. A trailing separator is added even when the input had none. out is flushed but not
        // closed.
        String line;
        while ((line = in.readLine()) != null) {
            out.write(line);
            out.newLine();
        }
        out.flush();
    }

    /**
     * Copy source file to destination file.
     *
     * @param source      file to read from
     * @param destination file to write to
     * @return number of bytes transfered
     * @throws IOException on I/O error
     */
    public static long copy(File source, File destination)
        throws IOException {
        // The destination is created or truncated. Both files are closed, output first, then
        // input.
        try (InputStream in = Files.newInputStream(source.toPath())) {
            try (OutputStream out = Files.newOutputStream(destination.toPath())) {
                return copy(in, out);
            }
        }
    }

    /**
     * Copies with FileChannel.transferTo from position 0 and returns destination for chaining.
     * Both channels are closed in finally, with close failures only logged. If opening the source
     * fails, in is still null and the close call ignores it.
     */
    public static File copyChannel(File source, File destination)
        throws IOException {
        FileChannel in = null;
        WritableByteChannel out = null;
        try {
            in = new FileInputStream(source).getChannel();
            out = Channels.newChannel(Files.newOutputStream(destination.toPath()));
            long position = 0;
            long size = in.size();
            while (position < size) {
                long moved = in.transferTo(position, size - position, out);
                if (moved <= 0) {
                    break;
                }
                position += moved;
            }
        } finally {
            IOTools.close(in);
            // Closing the channel from Channels.newChannel also closes the file output stream it
            // wraps.
            IOTools.close(out);
        }
        return destination;
    }

    /**
     * Whatever the URL's handler serves is written to destination, which is created or truncated.
     */
    public static long copy(URL source, File destination)
        throws IOException {
        try (InputStream in = source.openStream()) {
            try (OutputStream out = Files.newOutputStream(destination.toPath())) {
                return copy(in, out);
            }
        }
    }

    public static long copy(File source, URL destination)
        throws IOException {
        try (InputStream in = Files.newInputStream(source.toPath())) {
            URLConnection connection = destination.openConnection();
            connection.setDoOutput(true);
            long total;
            try (OutputStream out = connection.getOutputStream()) {
                total = copy(in, out);
            }
            if (connection instanceof HttpURLConnection) {
                // The request body is sent only once the response is asked for.
                ((HttpURLConnection) connection).getResponseCode();
            }
            return total;
        }
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Read next byte from stream.
     *
     * @param in stream to read from
     * @return next byte
     * @throws IOException on I/O error
     */
    public static int read(InputStream in)
        throws IOException {
        // End of stream is reported as EOFException instead of -1, so the result is always in
        // 0..255.
        int read = in.read();
        if (read == IOTools.EOF) {
            throw new EOFException();
        }
        return read & 0xFF;
    }

    /**
     * Read data from input stream.
     *
     * @param data data to store read data to
     * @param in   stream to read from
     * @return read data
     * @throws IOException on I/O error
     */
    public static byte[] read(byte[] data, InputStream in)
        throws IOException {
        return read(data, 0, data.length, in);
    }

    /**
     * Read data from input stream.
     *
     * @param data   data to store read data to
     * @param offset offset in data to start store data in
     * @param length length of data to read in
     * @param in     stream to read from
     * @return read data
     * @throws IOException on I/O error
     */
    public static byte[] read(byte[] data, int offset, int length, InputStream in)
        throws IOException {
        // read may return fewer bytes than asked, so the loop repeats until length bytes are
        // stored. If the stream ends first, EOFException is thrown and data keeps the bytes
        // already copied. The same array is returned.
        int read;
        while (length > 0) {
            read = in.read(data, offset, length);
            if (read == IOTools.EOF) {
                throw new EOFException();
            }
            offset += read;
            length -= read;
        }
        return data;
    }

    /**
     * Read all bytes from stream.
     *
     * @param in stream to read bytes from
     * @return read bytes
     * @throws IOException on I/O error
     */
    public static byte[] readFully(InputStream in)
        throws IOException {
        // One byte per call, so an unbuffered stream costs one underlying read per byte. in is not
        // closed.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int read;
        while ((read = in.read()) != IOTools.EOF) {
            buffer.write(read);
        }
        return buffer.toByteArray();
    }

    /**
     * Read all data from stream and return convert it to string using specified charset.
     *
     * @param in      stream to read data from
     * @param charset charset
     * @return read data as string
     * @throws IOException on I/O error
     */
    public static String readFully(InputStream in, Charset charset)
        throws IOException {
        byte[] data = readFully(in);
        // Decoding happens after the whole stream is in memory, so a multi-byte character is never
        // split across reads.
        return new String(data, charset);
    }

    /**
     * Read all chars from reader.
     *
     * @param reader reader to read characters from
     * @return read characters
     * @throws IOException on I/O error
     */
    public static String readFully(Reader reader)
        throws IOException {
        StringBuilder buffer = new StringBuilder();
        int read;
        while ((read = reader.read()) != IOTools.EOF) {
            // Reader.read returns 0..65535 when not at the end, so the cast to char loses nothing.
            buffer.append((char) read);
        }
        return buffer.toString();
    }

    /**
     * Read bytes from input stream until specified sequence of bytes found.
     *
     * @param in       input stream to read bytes from
     * @param eol      sequence of bytes to search
     * @param leaveEol leave sequence in returned bytes if true
     * @return read bytes
     * @throws IOException on I/O error
     */
    public static byte[] readSequence(InputStream in, byte[] eol, boolean leaveEol)
        throws IOException {
        // Returns null only when the stream is already at its end. An empty array means eol was
        // found straight away with leaveEol false. If the stream ends before eol, the bytes read
        // so far are returned.
        Buffer buf = new Buffer(64);
        int ret = readSequence(in, buf, eol, leaveEol, Integer.MAX_VALUE);
        return ret != IOTools.EOF ? buf.toByteArray() : null;
    }

    /**
     * Read bytes from input stream until specified sequence of bytes found.
     *
     * @param in       input stream to read bytes from
     * @param buffer   buffer to append read bytes to
     * @param eol      sequence of bytes to search
     * @param leaveEol leave sequence in buffer if true
     * @param maxSize  maximum number of bytes to read
     * @return read bytes number
     * @throws IOException on I/O error
     */
    public static int readSequence(InputStream in, Buffer buffer, byte[] eol, boolean leaveEol, int maxSize)
        throws IOException {
        // Appends to buffer without clearing it, and total counts only the bytes appended in this
        // call. eol must hold at least one byte, since eol[0] is read for every byte. maxSize is
        // checked only after a match attempt ends, so total can pass it by up to eol.length - 1.
        // For example, eol "abc", maxSize 1 and input "abX" give total 3.
        boolean somethingRead = false;
        int read;
        int total = 0;
        while ((read = in.read()) != IOTools.EOF) {
            somethingRead = true;
            ++total;
            buffer.append((byte) read);
            boolean eolFound = false;
            int index = 0;
            // While bytes keep matching eol, further bytes are read and appended here. A byte
            // that breaks the match may start a new partial match; otherwise it stays in buffer
            // and ends this attempt.
            while (read != IOTools.EOF) {
                if (read == (eol[index] & 0xFF)) {
                    ++index;
                } else {
                    index = partialMatch(eol, index, read);
                    if (index == 0) {
                        break;
                    }
                }
                if (index == eol.length) {
                    eolFound = true;
                    break;
                } else {
                    read = in.read();
                    if (read != IOTools.EOF) {
                        ++total;
                        buffer.append((byte) read);
                    }
                }
            }
            // Stops at end of stream, at a full eol match, or once total reaches maxSize.
            if (read == IOTools.EOF || eolFound || (total >= maxSize)) {
                break;
            }
        }
        // The check looks at the end of the whole buffer, so it also strips when reading stopped
        // at EOF or maxSize right after a complete eol.
        if (!leaveEol && somethingRead && buffer.endsWith(eol)) {
            buffer.delete(buffer.getLength() - eol.length);
            total -= eol.length;
        }
        // -1 means nothing could be read. 0 means only eol was read and then stripped: input
        // "\r\n" with eol "\r\n" and leaveEol false gives 2 - 2 = 0.
        return somethingRead ? total : IOTools.EOF;
    }

    /**
     * Read characters from reader until specified string found.
     *
     * @param reader   reader to read characters from
     * @param buffer   buffer to append read characters to
     * @param eol      string to search for
     * @param leaveEol leave string in buffer if true
     * @return read characters length
     * @throws IOException on I/O error
     */
    public static int readSequence(Reader reader, StringBuffer buffer, String eol, boolean leaveEol)
        throws IOException {
        return readSequence(reader, buffer, eol, leaveEol, Integer.MAX_VALUE);
    }

    /**
     * Read characters from reader until specified string found.
     *
     * @param reader   reader to read characters from
     * @param buffer   buffer to append read characters to
     * @param eol      string to search for
     * @param leaveEol leave string in buffer if true
     * @param maxSize  maximum number of characters to read
     * @return read characters length
     * @throws IOException on I/O error
     */
    public static int readSequence(Reader reader, StringBuffer buffer, String eol, boolean leaveEol, int maxSize)
        throws IOException {
        // Character form of the byte readSequence, with the same rules. buffer is appended to, eol
        // must be non-empty, maxSize can be passed by up to eol.length() - 1, and -1 is returned
        // only when nothing was read.
        boolean somethingRead = false;
        int read, total = 0;
        while ((read = reader.read()) != IOTools.EOF) {
            somethingRead = true;
            ++total;
            buffer.append((char) read);
            boolean eolFound = false;
            int index = 0;
            // Masking a char with 0xFFFF leaves its value unchanged; the match works as in the
            // byte version.
            while (read != IOTools.EOF) {
                if (read == (eol.charAt(index) & 0xFFFF)) {
                    ++index;
                } else {
                    index = partialMatch(eol, index, read);
                    if (index == 0) {
                        break;
                    }
                }
                if (index == eol.length()) {
                    eolFound = true;
                    break;
                } else {
                    read = reader.read();
                    if (read != IOTools.EOF) {
                        ++total;
                        buffer.append((char) read);
                    }
                }
            }
            if (read == IOTools.EOF || eolFound || (total >= maxSize)) {
                break;
            }
        }
        // Tests that buffer ends with eol. The length check is needed: a buffer one character
        // shorter than eol would give -1 on both sides of the comparison.
        if (!leaveEol && somethingRead && buffer.length() >= eol.length()
            && buffer.toString().lastIndexOf(eol) == buffer.length() - eol.length()) {
            buffer.delete(buffer.length() - eol.length(), buffer.length());
            total -= eol.length();
        }
        return somethingRead ? total : IOTools.EOF;
    }

    /**
     * Read properties from input stream.
     *
     * @param in         input stream to read properties from
     * @param defaultCfg default properties
     * @return read properties
     * @throws IOException on I/O error
     */
    public static Properties readProperties(InputStream in, Properties defaultCfg)
        throws IOException {
        // defaultCfg is kept as the lookup fallback, not copied into the new map; null means no
        // defaults. The stream is decoded as UTF-8, unlike Properties.load(InputStream), which
        // uses ISO-8859-1. in is not closed.
        Properties properties = new Properties(defaultCfg);
        properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        return properties;
    }

    /**
     * Write specified properties to output stream.
     *
     * @param properties properties to write
     * @param header     header
     * @param out        output stream to write properties to
     * @throws IOException on I/O error
     */
    public static void writeProperties(Properties properties, String header, OutputStream out)
        throws IOException {
        // The writer is not closed, so out stays open; the flush pushes any bytes the encoder
        // still holds into out.
        OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        properties.store(writer, header);
        writer.flush();
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Read data from stream and return read data. Stream is closed on call return.
     *
     * @param in input stream to read data from
     * @return read data
     * @throws IOException on I/O error
     */
    public static byte[] readFile(InputStream in)
        throws IOException {
        // in is closed on both success and failure.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IOTools.copy(in, out);
            return out.toByteArray();
        } finally {
            IOTools.close(in);
        }
    }

    /**
     * Read data from stream and return read data as string. Stream is closed on call return.
     *
     * @param reader to read data from
     * @return read data
     * @throws IOException on I/O error
     */
    public static String readFile(Reader reader)
        throws IOException {
        try {
            StringWriter writer = new StringWriter();
            IOTools.copy(reader, writer, 1024);
            return writer.toString();
        } finally {
            IOTools.close(reader);
        }
    }

    /**
     * Read data from the specified file.
     *
     * @param file file to read from
     * @return read data
     * @throws IOException on I/O error
     */
    public static byte[] readFile(File file)
        throws IOException {
        // The stream opened here is closed by readFile(InputStream).
        return readFile(Files.newInputStream(file.toPath()));
    }

    /**
     * Read data from the specified file using specified character encoding.
     *
     * @param file    file to read from
     * @param charset charset to use to interpret bytes as string
     * @return read data as a string
     * @throws IOException on I/O error
     */
    public static String readFile(File file, Charset charset)
        throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            // readFile(Reader) closes the reader and, through it, in; the try block then closes in
            // again.
            return readFile(new InputStreamReader(in, charset));
        }
    }

    /**
     * Read properties from input stream. Stream is closed on call return.
     *
     * @param in         input stream to read properties from
     * @param defaultCfg default properties
     * @return read properties
     * @throws IOException on I/O error
     */
    public static Properties readPropertiesFile(InputStream in, Properties defaultCfg)
        throws IOException {
        try {
            return readProperties(in, defaultCfg);
        } finally {
            IOTools.close(in);
        }
    }

    /**
     * Read properties from specified file.
     *
     * @param file       file to read properties from
     * @param defaultCfg default properties
     * @return read properties
     * @throws IOException on I/O error
     */
    public static Properties readPropertiesFile(File file, Properties defaultCfg)
        throws IOException {
        // The opened stream is closed by readPropertiesFile(InputStream, Properties).
        return readPropertiesFile(Files.newInputStream(file.toPath()), defaultCfg);
    }

    /**
     * Read properties file as a resource of the specified class.
     *
     * @param aClass     class to load resource with
     * @param path       path to properties file
     * @param defaultCfg default properties
     * @return read properties
     * @throws IOException on I/O error
     */
    public static Properties readPropertiesFile(Class aClass, String path, Properties defaultCfg)
        throws IOException {
        // A relative path resolves against the package of aClass; a leading '/' makes it absolute
        // on the classpath.
        return readPropertiesFile(aClass.getResourceAsStream(path), defaultCfg);
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Write data to stream. Stream is closed on call return.
     *
     * @param data data to write
     * @param out  stream to write to
     * @throws IOException on I/O error
     */
    public static void writeFile(byte[] data, OutputStream out)
        throws IOException {
        // out is closed whether writing succeeds or not; a failure while closing is only logged.
        try {
            out.write(data);
            out.flush();
        } finally {
            IOTools.close(out);
        }
    }

    /**
     * Write string to writer. Writer is closed after writing.
     *
     * @param data   data to write
     * @param writer writer to write data to
     * @throws IOException on I/O error
     */
    public static void writeFile(String data, Writer writer)
        throws IOException {
        // Buffered characters are flushed to the target before the close in finally.
        try {
            writer.write(data);
            writer.flush();
        } finally {
            IOTools.close(writer);
        }
    }

    /**
     * Read input stream and write it to output stream. Streams are closed on call return.
     *
     * @param in  input stream
     * @param out output stream
     * @throws IOException on I/O error
     */
    public static void writeFile(InputStream in, OutputStream out)
        throws IOException {
        // Both streams are closed, input first, even when the copy fails.
        try {
            IOTools.copy(in, out, 1024);
            out.flush();
        } finally {
            IOTools.close(in, out);
        }
    }

    /**
     * Save data to file.
     *
     * @param data        data to save
     * @param destination file to save data to
     * @return saved file
     * @throws IOException on I/O error
     */
    public static File writeFile(byte[] data, File destination)
        throws IOException {
        // The created or truncated file stream is closed by writeFile(byte[], OutputStream).
        writeFile(data, Files.newOutputStream(destination.toPath()));
        return destination;
    }

    /**
     * Write data read from input stream to destination file. Closes input stream.
     *
     * @param in          input stream to read data from
     * @param destination file to write data to
     * @return saved file
     * @throws IOException on I/O error
     */
    public static File writeFile(InputStream in, File destination)
        throws IOException {
        // The file stream closes first through try-with-resources. in is closed afterwards in
        // finally, even when opening the file fails.
        try {
            try (OutputStream out = Files.newOutputStream(destination.toPath())) {
                IOTools.copy(in, out, 1024);
                return destination;
            }
        } finally {
            IOTools.close(in);
        }
    }

    /**
     * Copy data from source file to destination stream. Closes destination.
     *
     * @param source      input file to copy data from
     * @param destination destination output stream to copy data to
     * @throws IOException on I/O error
     */
    public static void writeFile(File source, OutputStream destination)
        throws IOException {
        // destination is closed here even though the caller opened it.
        try {
            try (InputStream in = Files.newInputStream(source.toPath())) {
                IOTools.copy(in, destination, 1024);
                destination.flush();
            }
        } finally {
            IOTools.close(destination);
        }
    }

    /**
     * Write specified string data to file.
     *
     * @param data    data to write
     * @param file    output file to write data to
     * @param charset charset to use to convert string to bytes
     * @throws IOException on I/O error
     */
    public static void writeFile(String data, File file, Charset charset)
        throws IOException {
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            // Closing the writer closes out as well; try-with-resources then closes out a second
            // time.
            writeFile(data, new OutputStreamWriter(out, charset));
        }
    }

    /**
     * Save properties to stream. Stream is closed on call return.
     *
     * @param properties properties to save
     * @param header     properties header
     * @param out        output stream to write properties to
     * @throws IOException on I/O error
     */
    public static void writePropertiesFile(Properties properties, String header, OutputStream out)
        throws IOException {
        // out is closed after writing, even on failure.
        try {
            writeProperties(properties, header, out);
            out.flush();
        } finally {
            IOTools.close(out);
        }
    }

    /**
     * Save properties to file.
     *
     * @param properties properties to save
     * @param header     properties file header
     * @param file       file to save properties to
     * @throws IOException on I/O error
     */
    public static void writePropertiesFile(Properties properties, String header, File file)
        throws IOException {
        // Stream ownership passes to the OutputStream overload, which closes it.
        writePropertiesFile(properties, header, Files.newOutputStream(file.toPath()));
    }

    // ---------------------------------------------------------------------------------------------

    private static void logError(String message, Throwable error) {
        // All close failures from this class go to the logger named com.elrorio.util.
        java.util.logging.Logger.getLogger("com.elrorio.util").log(Level.WARNING, message, error);
    }

    private static int partialMatch(byte[] eol, int index, int read) {
        // Longest prefix of eol that ends eol[0..index-1] followed by read.
        for (int k = index; k > 0; --k) {
            int i = 0;
            while (i < k - 1 && eol[i] == eol[index - k + 1 + i]) {
                ++i;
            }
            if (i == k - 1 && (eol[k - 1] & 0xFF) == read) {
                return k;
            }
        }
        return 0;
    }

    private static int partialMatch(String eol, int index, int read) {
        // Longest prefix of eol that ends eol[0..index-1] followed by read.
        for (int k = index; k > 0; --k) {
            if (eol.charAt(k - 1) == read && eol.regionMatches(0, eol, index - k + 1, k - 1)) {
                return k;
            }
        }
        return 0;
    }

    /**
     * No instances; every member is static.
     */
    private IOTools() {
        //state-less
    }

}
