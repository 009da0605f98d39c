package com.pelvonia.asteria.util.inet.email.smtp;

/**
 * Adapter class that implements SmtpListener.  This 
 * adapter can then be extended to selectively override specific
 * callback methods.
 * 
 *<p></p>
 * @see com.pelvonia.asteria.util.inet.email.smtp.SmtpListener
 */
public class SmtpAdapter implements SmtpListener {

    /**
     * {@inheritDoc}
     * 
     * @see com.pelvonia.asteria.util.inet.email.smtp.SmtpListener#connected(java.lang.String)
     */
    @Override
    public void connected(String hostname) {
       // do nothing
    }
    
    /**
     * {@inheritDoc}
     * 
     * @see com.pelvonia.asteria.util.inet.email.smtp.SmtpListener#disconnected(java.lang.String)
     */
    @Override
    public void disconnected(String host) {
       // do nothing
    }
    
    /**
     * {@inheritDoc}
     * 
     * @see com.pelvonia.asteria.util.inet.email.smtp.SmtpListener#commandSent(java.lang.String)
     */
    @Override
    public void commandSent(String command) {
        // do nothing
    }
    
    /**
     * {@inheritDoc}
     * 
     * @see com.pelvonia.asteria.util.inet.email.smtp.SmtpListener#responseReceived(java.lang.String)
     */
    @Override
    public void responseReceived(String response) {
        //do nothing
    }
}
