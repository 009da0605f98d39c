/*
 * Implements the script command, which reads a file line by line and passes each line to the
 * owning CommandTool as if it had been typed, echoing the prompt and the line. Relative file names
 * resolve against the tool's default directory. An optional second argument names the character
 * encoding.
 */
package com.pelvonia.asteria.command;

import com.pelvonia.asteria.command.resource.CommandInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * "script" CLI command.
 */
public class Script extends Command implements CommandInfo {
    private String _commentStart = "//";
    /**
     * Constructor.
     */
    public Script() {
        this("script");
    }
    /**
     * Constructor.
     * @param name command name.
     */
    public Script(String name) {
        super(name);
        setHelp(getResource(106));
        setUsage(name + " FILENAME [ENCODING]");
    }

    public String getCommentStart() {
        return _commentStart;
    }

    public void setCommentStart(String value) {
        _commentStart = value;
    }

    @Override
    public CommandResponse run(String cmd, String[] args) throws CommandException {
        if (args.length != 1 && args.length != 2) {
            throw new ArgumentCountException();
        }
        CommandTool tool = getOwner();
        try {
            String filename = args[0];
            String enc = null;
            if (args.length == 2) {
                enc = args[1];
            }
            BufferedReader reader = new BufferedReader(createReader(filename, enc));
            try {
                String line = reader.readLine();
                while (line != null) {
                    // Lines that begin with the comment prefix, "//" by default, are skipped.
                    // Blank lines still reach execute, which returns without output when there are
                    // no tokens.
                    if (!line.startsWith(_commentStart)) {
                        tool.write(tool.getPrompt());
                        tool.execute(line, true);
                        // Stops once a quit line has run; the interactive loop then also ends
                        // after this command returns.
                        if (!tool.isContinue()) {
                            break;
                        }
                    }
                    line = reader.readLine();
                }
                return new CommandResponse();
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            // A missing file or an unsupported encoding name becomes a failed response whose
            // message is the exception text. A failing line does not stop the script.
            return new CommandResponse(e.toString(), false);
        }
    }

    private Reader createReader(String filename, String enc) throws IOException {
        File f = getOwner().getFile(filename);
        if (enc == null) {
            // Without an encoding, FileReader uses the platform default charset.
            return new FileReader(f);
        } else {
            return new InputStreamReader(new FileInputStream(f), enc);
        }
    }
}
