/*
 * Client for the framework's control port. Each command opens a new socket to the configured host
 * and port, writes an OutputCommand with an X-ACF-Command header and optional X-ACF-Option
 * headers, reads one InputCommand reply and closes the socket. The three-argument postCommand does
 * this wire work, and the two-argument form reduces the reply to its X-ACF-Result header and turns
 * any exception into null. The typed helpers such as shutdown, gc and loglevel count only the
 * exact string "OK" as success. main is a command-line front end that takes the host and port from
 * arguments or a settings file and maps results to exit codes.
 */
package com.pelvonia.asteria.framework;

import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.log.MessageFile;
import com.pelvonia.asteria.monitor.util.InputCommand;
import com.pelvonia.asteria.monitor.util.OutputCommand;

import java.io.InputStream;
import java.net.Socket;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaderSAX2Factory;

/***
 * <PRE>
 *
 * control
 *
 * </PRE>
 *****************************************************************************/

public class Control
{
    /**
     * Defaults used when no constructor argument supplies a value; the settings-file constructor
     * only overrides the port, so the host stays "localhost" there.
     */
    private String _hostname = "localhost";
    private int    _port     = 29899;

    public Control() { /*NOP*/ }

    public Control( String fileName ) throws Exception
    {
        // get framework setting file
        Element rootElem = null;
        // The stream comes from ResourceManager by file name and is closed by try-with-resources
        // after parsing; the false argument to XMLReaderSAX2Factory requests a non-validating
        // parser.
        try ( InputStream is = ResourceManager.getInstance().
        								getResourceStreamByFileName( fileName ) )
        {
            rootElem = new SAXBuilder( 
            				new XMLReaderSAX2Factory( false, Constants.SAXPARSER ) ).
            				build(is).
            				getRootElement();
        }

        Namespace ns = Namespace.getNamespace( Constants.FRAMEWORK_NAMESPACE );

        // Looks for standalone/control/@port under the framework namespace; a missing element at
        // either level, or a missing or empty attribute, leaves the port at 29899.
        Element standaloneElem = rootElem.getChild( "standalone", ns );

        if ( standaloneElem != null )
        {
            Element controlElem = standaloneElem.getChild( "control", ns );

            if ( controlElem != null )
            {
                String controlPort = controlElem.getAttributeValue( "port" );

                // A non-numeric value makes Integer.parseInt throw NumberFormatException out of
                // the constructor.
                if ( controlPort != null && controlPort.length() > 0 )
                    _port = Integer.parseInt( controlPort );
            }
        }
    }

    public Control( int port )
    {
        _port = port;
    }

    public Control( String hostname, int port )
    {
        _hostname = hostname;
        _port = port;
    }

    public void setHostname( String hostname ) { _hostname = hostname; }
    public String getHostname() { return _hostname; }

    public void setPort( int port ) { _port = port; }
    public int getPort() { return _port; }

    public String postCommand( String command ) {
        return postCommand( command, null );
    }

    public String postCommand( String command, Object option )
    {
        try
        {
            // Every failure, from connecting through reading the reply, becomes null here, so
            // callers cannot tell a refused connection from a missing result.
            InputCommand icom = postCommand( command, option, null );
            if( icom == null ) return null;
            return icom.get( "X-ACF-Result" );
        }
        catch( Exception e )
        {
            return null;
        }
    }

    public InputCommand postCommand( String command, Object option, 
                                     Map<Object, Object> map ) throws Exception
    {
        Socket socket = null;
        try
        {
            socket = new Socket( _hostname, _port );
            OutputCommand ocom = new OutputCommand( socket );
            ocom.put( "X-ACF-Command", command );

            // A String becomes one X-ACF-Option header and a String[] becomes numbered headers;
            // other option types send no option at all.
            if( option != null )
            {
                if( option instanceof String )
                {
                    ocom.put( "X-ACF-Option", (String)option );
                }
                else if( option instanceof String[] )
                {
                    String opt[] = (String[]) option;

                    // Header names follow array positions: index 0 is X-ACF-Option, index 1 is
                    // X-ACF-Option1, and so on. Null entries are skipped but still use up their
                    // index, so {"a", null, "c"} sends X-ACF-Option=a and X-ACF-Option2=c.
                    for( int i = 0; i < opt.length; i++ )
                    {
                        if( opt[i] == null ) continue;
                        String optstr = "X-ACF-Option";
                        if( i != 0 )
                            optstr = optstr.concat( Integer.toString( i ) );

                        ocom.put( optstr, opt[i] );
                    }
                }
            }

            if( map != null )
            {
                Iterator<Map.Entry<Object, Object>> it = map.entrySet().iterator();
                while( it.hasNext() )
                {
                    Map.Entry<Object, Object> entry = it.next();
                    // Extra headers come from toString of each key and value, so each key and
                    // value must be non-null.
                    ocom.put( entry.getKey().toString(), entry.getValue().toString() );
                }
            }

            ocom.write();

            // The reply is read completely before the finally block closes the socket, so the
            // caller uses the returned InputCommand after the connection is gone; the second
            // argument evaluates to 600000.
            InputCommand icom = new InputCommand( socket, 1000 * 60 * 10 );
            icom.read();

            return icom;
        }
        finally
        {
            if( socket != null )	try{ socket.close(); } catch( Exception e ) {}
        }
    }

    public String getID()
    {
        return postCommand( "getID" );
    }

    public boolean shutdown()
    {
        // shutdown only asks the server to stop; shutdownAndWait also polls until the server stops
        // answering.
        String result = postCommand( "stop" );
        if( result != null && result.equals( "OK" ) )
            return true;

        return false;
    }

    public boolean shutdownAndWait()
    {
        if( !shutdown() ) return false; 
        shutdownWait();
        return true;
    }

    private void shutdownWait()
    {
        boolean exit = false;

        // Polls the "list" command every 500 ms and stops only when list returns null, which
        // happens whenever postCommand gives null; an interrupted sleep just moves on to the next
        // poll.
        while( !exit )
        {
            String[] l = list();

            if( l == null )
                exit = true;
            else
            {
                try
                {
                    Thread.sleep( 500 );
                }
                catch( InterruptedException e )
                {
                }
            }
        }
    }

    public String[] list()
    {
        String result = postCommand( "list" );
        if( result == null ) return null;

        // Splits the result on commas: "a,b" gives {"a", "b"}. An empty result gives a zero-length
        // array, which is not null and so keeps shutdownWait polling.
        StringTokenizer t = new StringTokenizer( result, "," );
        String[] ra = new String[t.countTokens()];
        for( int i = 0; t.hasMoreTokens(); i++ )
            ra[i] = t.nextToken();

        return ra;
    }

    public boolean gc()
    {
        String result = postCommand( "gc" );
            if( result != null && result.equals( "OK" ) )
                return true;

        return false;
    }

    public boolean loglevel( int l, String category )
    {
        // The numeric level is turned back into its name by Logger.convertPriority; a null
        // category is skipped by postCommand, so only X-ACF-Option is sent.
        String[] args = new String[] {
                        Logger.convertPriority( l ),
                        category };

        String result = postCommand( "loglevel", args );
        if( result != null && result.equals( "OK" ) )
            return true;

        return false;
    }

    public boolean reloadLogSetteing()
    {
        String result = postCommand( "reloadlogsetting" );
        if( result != null && result.equals( "OK" ) )
            return true;

        return false;
    }

    public boolean send( String command, String[] args )
    {
        // The command becomes the first option and args follow it, so send("x", {"a"}) posts
        // "send" with X-ACF-Option=x and X-ACF-Option1=a.
        String[] args2 = new String[( args == null ) ? 1 : ( args.length + 1 )];
        args2[0] = command;

        if( args != null )
        {
            for( int i = 0; i < args.length; i++ )
                args2[i + 1] = args[i];
        }

        String result = postCommand( "send", args2 );

        if( result != null && result.equals( "OK" ) )
            return true;

        return false;
    }

    public boolean monitor( String hostname, int port )
    {
        // The target host and port are sent as two options, X-ACF-Option and X-ACF-Option1.
        String[] args = { hostname, Integer.toString( port ) };
        String result = postCommand( "monitor", args );

        if( result != null && result.equals( "OK" ) )
            return true;

        return false;
    }

    private static void usage()
    {
        System.out.println( "usage: java com.pelvonia.asteria.framework.Control [-host:hostname] [-port:portno] [-config:conffilename] command [args]" );
        // Exits the JVM with status -1, so code after a usage() call runs only for valid input.
        System.exit( -1 );
    }

    public static void main( String[] args )
    {
        System.out.println( "ASTERIA Framework Controller "+Main.getVersion() );
        System.out.println( "Copyright (C) 2002-2004 Northwind Systems" );
        System.out.println( "All rights reserved." );
        System.out.println();

        MessageFile messagefile = null;
        try
        {
            String messageFileBaseName = "asframework";
            messagefile = MessageFile.getMessageResource( messageFileBaseName );
        }
        catch( Exception e )
        {
            System.err.println( "Error: Can not create logger system." );
            System.exit( -1 );
        }

        String hostname = null;
        int port = 29899;
        String conffilename = null;
        String command = null;
        String[] options = new String[10];
        int optionnum = 0;

        // The substring offsets strip "-config:" (8 characters) and "-host:" or "-port:" (6
        // characters); an unparsable port is ignored and 29899 stays. The first other argument is
        // the command, and later ones fill options in order.
        for( int i = 0; i < args.length; i++ )
        {
            if( args[i].startsWith( "-config:" ) )
            {
                conffilename = args[i].substring( 8 );
            }
            else if( args[i].startsWith( "-host:" ) )
            {
                hostname = args[i].substring( 6 );
            }
            else if( args[i].startsWith( "-port:" ) )
            {
                try
                {
                    port = Integer.parseInt( args[i].substring( 6 ) );
                }
                catch( NumberFormatException e ) { /*NOP*/ }
            }
            else
            {
                if( command == null )
                    command = args[i];
                else
                    options[optionnum++] = args[i];
            }
        }

        if( hostname == null || hostname.length() == 0 ) hostname = null;
        if( conffilename == null || conffilename.length() == 0 ) conffilename = null;

        // A command and at least one of host or config file are required; usage() exits, so the
        // code below never sees a null command.
        if( ( command == null ) || ( hostname == null && conffilename == null ) )
            usage();

        // Only these five command words are accepted here; getID, list and monitor can be reached
        // only through the methods of this class.
        if( !command.equals( "shutdown" ) && !command.equals( "gc" ) && 
            !command.equals( "loglevel" ) &&
            !command.equals( "reloadlogsetting" ) &&
            !command.equals( "send" ) )
        {
            System.out.println( "Error: Unknown command: "+command );
            System.exit( -1 );
        }

        Control control = null;
        try
        {
            // A config file takes precedence: -host and -port are then ignored, the host is
            // "localhost" and the port comes from the file.
            if( conffilename != null )
                control = new Control( conffilename );
            else
                control = new Control( hostname, port );
        }
        catch( Exception e )
        {
            e.printStackTrace();
            System.exit( -1 );
        }

        System.out.println( "("+control.getHostname()+":"+
                            control.getPort()+")" );
        System.out.print( command );
        if( options[0] != null )
            System.out.print( " "+options[0] );
        System.out.print( " ... " );
        System.out.flush();

        if( command.equals( "shutdown" ) )
        {
            boolean result = control.shutdown();
            if( result )
            {
                System.out.println( "OK" );
                System.out.println();
                // After the server accepts the stop, waits until it no longer answers before
                // printing message 4004 and exiting with 0.
                control.shutdownWait();
                
                System.out.println( messagefile.getMessage( 4004 ) );
                System.exit( 0 );
            }
            else
            {
                System.out.println( "NG" );
                System.exit( -1 );
            }
        }
        else if( command.equals( "loglevel" ) )
        {
            if( options[0] != null )
            {
                // The level name is parsed to an int, which loglevel turns back into a name;
                // options[1] is the category and is null when only a level was given.
                int ll = Logger.convertPriority( options[0] );
                boolean result = control.loglevel( ll, options[1] );

                System.out.println( result ? "OK" : "NG" );
                System.exit( result ? 0 : 1 );
            }
            else
            {
                System.out.println( "Error: need loglevel" );
                System.exit( -1 );
            }
        }
        else if( command.equals( "send" ) )
        {
            if( options[0] != null )
            {
                String[] arg = null;

                // Copies the arguments after the send command name into a nine-slot array; unused
                // slots stay null and postCommand skips them. Example: "send cmd a b" gives
                // optionnum 3 and arg {"a", "b", null, ...}.
                if( optionnum > 1 )
                {
                    arg = new String[options.length - 1];
                    for( int i = 0; i < optionnum - 1; i++ )
                        arg[i] = options[i + 1];
                }

                boolean result = control.send( options[0], arg );
                System.out.println( result ? "OK" : "NG" );
                System.exit( result ? 0 : 1 );
            }
            else
            {
                System.out.println( "Error: need send command" );
                System.exit( -1 );
            }
        }
        else
        {
            // gc and reloadlogsetting are posted as typed, plus options[0] if present; the raw
            // result is printed, and only "OK" gives exit code 0.
            String result = control.postCommand( command, options[0] );
            if( result != null )
            {
                System.out.println( result );
                System.exit( result.equals( "OK" ) ? 0 : 1 );
            }
            else
            {
                System.out.println( "Error: Can not send command" );
                System.exit( -1 );
            }
        }
    }
}
