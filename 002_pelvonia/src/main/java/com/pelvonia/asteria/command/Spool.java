/*
 * Copies command output into a file on request: spoolOn opens the file in append mode, wraps it in
 * a StreamOutput and registers that with the owning tool, and spoolOff closes the stream and
 * unregisters the output. The _bSpool flag, the open stream and the registered output are set and
 * cleared together, so the two methods undo each other. Naming a file first stops any current
 * spool and then starts a new one on that file.
 */
package com.pelvonia.asteria.command;

import com.pelvonia.asteria.command.resource.CommandInfo;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Spool extends Command implements CommandInfo {
    private boolean _bSpool = false;
    private String _filename = null;
    private OutputStream _os = null;
    private Output _output = null;
    
    public Spool() {
        this("spool");
    }
    
    public Spool(String name) {
        super(name);
        setHelp(getResource(102));
        setUsage(name + " on|off|FILENAME");
    }

    //==========================================================================
    private CommandResponse spoolOff() {
        // When no spool is active the call fails with no message. The finally block detaches the
        // output from the owner whether or not close succeeded.
        if (_bSpool) {
            try {
                _os.close();
                _bSpool = false;
                return new CommandResponse();
            }
            catch (IOException e) {
                return new CommandResponse(e.toString(), false);
            }
            finally {
                _os = null;
                getOwner().removeOutput(_output);
                _output = null;
            }
        }
        return new CommandResponse(null, false);
    }
    
    private CommandResponse spoolOn() {
        if (_bSpool) {
            return new CommandResponse();
        }
        // The name kept from an earlier "spool FILENAME" is reused, so "spool on" without one has
        // nothing to open.
        if (_filename == null) {
            return new CommandResponse(getResource(103), false);
        }
        try {
            // The true flag opens in append mode, so spooling again to the same file keeps its
            // earlier content.
            _os = new BufferedOutputStream(new FileOutputStream(
                           getOwner().getFile(_filename), true));
            _output = new StreamOutput(_os);
            getOwner().addOutput(_output);
            _bSpool = true;
            return new CommandResponse(getName() + " " + _filename);
        }
        catch (IOException e) {
            return new CommandResponse(e.toString(), false);
        }
    }

    public CommandResponse run(String cmd, String[] args)
                                    throws CommandException {
        switch (args.length) {
        case 0:                 // spool
            return new CommandResponse(getName() + " " +
                    (_bSpool ? "on" : "off"));
        case 1:                 // spool on|off|FILENAME
            if (args[0].equals("off")) {
                return spoolOff();
            }
            else if (args[0].equals("on")) {
                return spoolOn();
            }
            else {
                // Any spool on the previous file is closed first. Its result is ignored, so
                // switching files works even when nothing was spooling.
                spoolOff();
                _filename = args[0];
                return spoolOn();
            }
        default:
            return unknownParameter(args);
        }
    }
}
