package com.elrorio.inet.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Provides methods for safely calling getInputStream()/getOutputStream() on URLConnection objects by
 * waiting a short time for the stream to be returned before giving up.  The way Java currently behaves
 * is that a connection will be waited for as long as allowable.  This is fine for client-server
 * type applications, but not for general use where we don't want someone to wait several
 * minutes before a time-out.  Normally when the socket assigned connects or "times out",
 * we get an exception.  These methods allow for clients to time out after a specified amount of time.
 */
public
class TimedURLConnection
{


    // timer repetition delay
    private static final int POLL_DELAY = 100;


    /**
     *  Creates a timed OutputStream for a given URLConnection
     * @param conn the URL connection
     * @param delay the timeout delay, or zero or less to wait without limit
     * @return an OutputStream instance.
     * @exception IOException if there is a connection problem
     * @exception InterruptedIOException if there is a timeout
     */
    public static OutputStream getOutputStream(URLConnection conn, int delay)
        throws IOException
    {
        // The worker calls conn.getOutputStream() on its own thread while this one polls every
        // POLL_DELAY ms. The timer counts sleeps, not wall time. For a delay of 250 the result is
        // checked at about 0, 100 and 200 ms, and the call gives up after the third sleep, near
        // 300 ms.
        OutputStreamThread st = new OutputStreamThread(conn);

        // connection being established in a new thread
        st.start();
        int timer = 0;
        OutputStream outStream = null;

        do {
            if (st.isConnected()) {
                outStream = st.getOutputStream();
                st = null;
                return outStream;
            }

            if (st.isError()) {
                throw st.getException();
            }

            try {
                // Interrupts are swallowed and the wait goes on; the timer still advances.
                Thread.sleep(POLL_DELAY);
            } catch (InterruptedException ie) {
                //do nothing
            }
            timer += POLL_DELAY;
        } while (delay <= 0 || timer <= delay);

        // On timeout the worker is not stopped. Its call may still finish later, and the stream it
        // opens is not returned.
        st = null;
        throw new InterruptedIOException("Timeout while trying to connect to URL " + conn.getURL());
    }

    /**
     *  Creates a timed InputStream for a given URLConnection
     * @param conn the URL connection
     * @param delay the timeout delay, or zero or less to wait without limit
     * @return an InputStream instance.
     * @exception IOException if there is a connection problem
     * @exception InterruptedIOException if there is a timeout
     */
    public static InputStream getInputStream(URLConnection conn, int delay)
        throws InterruptedIOException, IOException {
        // create a thread for driving the calls
        InputStreamThread st = new InputStreamThread(conn);
        st.start();
        // Same polling as getOutputStream. A delay of zero or less loops until the worker succeeds
        // or records an IOException.
        int timer = 0;
        InputStream inStream = null;

        do {
            if (st.isConnected()) {
                inStream = st.getInputStream();
                st = null;
                return inStream;
            }

            if (st.isError()) {
              throw st.getException();
            }

            try {
                // sleep to allow getInputStream's request to proceed
                Thread.sleep(POLL_DELAY);
            } catch (InterruptedException ie) {
                // ignored
            }

            timer += POLL_DELAY;
        } while (delay <= 0 || timer <= delay);

        st = null;
        throw new InterruptedIOException("Timeout while trying to connect to URL " + conn.getURL());
    }

    /**
     * Private constructor for standalone class.  This class should
     * not be instantiated by clients.
     */
    private
    TimedURLConnection()
    {
        super();
    }

    /**
     * Only an IOException is recorded. Any other exception ends the thread with neither field set,
     * so the caller sees only the timeout, or waits forever when delay is zero or less.
     */
    static
    class InputStreamThread
            extends Thread
    {

        /**
         * Volatile so the polling thread sees the stream once it is set. It stays null on failure.
         */
        private volatile InputStream mInStream = null;
        private IOException mException = null;
        private URLConnection mConn = null;


        InputStreamThread(URLConnection conn)
        {
            super();
            mConn = conn;
}

        /**
         * @see Thread#run()
         */
        @Override
        public
        void run()
        {
            InputStream inStream = null;

            try {
                inStream = mConn.getInputStream();

            } catch (IOException ioe) {
                mException = ioe;
                return;
            }

            mInStream = inStream;
        }

        /**
         *  Returns whether connection is established or not.
         */
        public boolean isConnected() {
            return (mInStream != null);
        }

        /**
         *  Returns whether External agent has thrown exception.
         */
        public boolean isError() {
        return (mException != null);
 }

        /**
         *  Returns instance of InputStream.
         */
        public InputStream getInputStream() {
            return mInStream;
        }

        /**
         *  Returns caught exception.
         */
        public IOException getException() {
            return mException;
}

    } // InputStreamThread

    /**
     * Mirror of InputStreamThread for getOutputStream(), with the same rule that only an
     * IOException is recorded.
     */
    static
    class OutputStreamThread
            extends Thread
    {

        private volatile OutputStream mOutStream = null;
        private IOException mException = null;
        private URLConnection mConn = null;


        OutputStreamThread(URLConnection conn)
        {
            super();
            mConn = conn;
        }

        /**
         * @see Thread#run()
         */
        @Override
        public
        void run()
        {
            OutputStream outStream = null;

            try {
                outStream = mConn.getOutputStream();
            } catch (IOException ioe) {
                mException = ioe;
                return;
            }

            mOutStream = outStream;
        }

        /**
         * Returns whether connection is established or not.
         * @return result
         */
        public boolean isConnected() {
            return (mOutStream != null);
        }

        /**
         * Returns whether External agent has thrown exception.
         * @return result
         */
        public boolean isError() {
            return (mException != null);
        }

        /**
         * Returns instance of OutputStream.
         * @return OutputStream instance
         */
        public OutputStream getOutputStream() {
            return mOutStream;
        }

        /**
         * Returns caught exception.
         * @return caught exception
         */
        public IOException getException() {
            return mException;
        }

    } // OutputStreamThread

} // TimedURLConnection
