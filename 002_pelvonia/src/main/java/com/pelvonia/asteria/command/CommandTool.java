package com.pelvonia.asteria.command;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CLI tool class.
 */
public class CommandTool {
    private boolean _bContinue = true;
    String _prompt = ">";
    /**
     * Static, so every tool reads System.in through the same buffer.
     */
    private static final BufferedReader _reader = new BufferedReader(new InputStreamReader(System.in));
    private List<Output> _outputList = new ArrayList<Output>();
    private Map<String, Command> _commandMap = new HashMap<String, Command>();
    private Command _unknownCommand = null;
    private Map<String, String> _aliasMap = new HashMap<String, String>();
    private Map<String, Object> _paramMap = new HashMap<String, Object>();
    private Output _console = null;
    private boolean _bShowExecutionTime = false;
    /**
     * Read when commands are added and when they are looked up. Names added while this is false
     * are stored lowercased, so changing it afterwards changes which names match.
     */
    private boolean _bCaseSensitive = false;
    private File _defaultDir = null;
    /** 
     * Default constructor. 
     */
    protected CommandTool() {
        this(new StreamOutput(System.out), new Quit());
    }
    /** 
     * Constructor. 
     * @param quit quit command. 
     */
    protected CommandTool(Quit quit) {
        this(new StreamOutput(System.out), quit);
    }
    /** 
     * Constructor. 
     * @param console output for console. 
     */
    protected CommandTool(Output console) {
        this(console, new Quit());
    }
    /** 
     * Constructor. 
     * @param console output for console. 
     * @param quit quit command. 
     */
    protected CommandTool(Output console, Quit quit) {
        _console = console;
        // Every tool has a quit command, registered before any other.
        addCommand(quit);
    }


    public void quit() {
        _bContinue = false;
    }

    public boolean isContinue() {
        return _bContinue;
    }

    public void setPrompt(String value) {
        _prompt = value;
    }

    public String getPrompt() {
        return _prompt;
    }
    /**
     * Retrieves default directory.
     * @return default directory.
     */
    public File getDefaultDir() {
        // Unless another directory is set, relative paths resolve against the user's home
        // directory.
        if (_defaultDir == null) {
            _defaultDir = new File(System.getProperty("user.home"));
        }
        return _defaultDir;
    }
    /**
     * Sets the default directory.
     * @param f default directory.
     */
    public void setDefaultDir(File f) {
        _defaultDir = f;
    }
    /**
     * Retrieves the file with absolute file path.
     * @param filepath file path.
     * @return file.
     */
    public File getFile(String filepath) {
        // Relative paths resolve against getDefaultDir, not the process working directory.
        File f = new File(filepath);
        if (f.isAbsolute()) {
            return f;
        } else {
            return new File(getDefaultDir(), filepath);
        }
    }
    /**
     * Sets unknown command.
     * @param command unknown command.
     */
    public void setUnknownCommand(Command command) {
        // The handler is not put into the command map, so help does not list it. It receives every
        // command name that is not found.
        command.setOwner(this);
        _unknownCommand = command;
    }
    /**
     * Retrieves unknown command.
     * @return unknown command.
     */
    public Command getUnknownCommand() {
        return _unknownCommand;
    }
    /**
     * Adds output stream for responses.
     * @param output output stream for responses.
     */
    public void addOutput(Output output) {
        _outputList.add(output);
    }
    /**
     * Removes output stream for responses.
     * @param output output stream for responses.
     */
    public void removeOutput(Output output) {
        _outputList.remove(output);
    }
    /**
     * Retrieves commands map.
     * @return commands map.
     */
    protected Map<String, Command> getCommandMap() {
        return _commandMap;
    }
    /**
     * Retrieves the command with the command name.
     * @param name command name.
     * @return command.
     */
    public Command getCommand(String name) {
        // In this mode addCommand stores keys lowercased, so the lookup name is lowercased too.
        if (!_bCaseSensitive) {
            name = name.toLowerCase();
        }
        return _commandMap.get(name);
    }
    /**
     * Show execution time or not.
     * @return showExecutionTime <code>true</code> if shows execution time,
     * otherwise <code>false</code> .
     */
    public boolean isShowExecutionTime() {
        return _bShowExecutionTime;
    }
    /**
     * Sets show execution time or not.
     * @param b showExecutionTime <code>true</code> if shows execution time,
     * otherwise <code>false</code> .
     */
    void setShowExecutionTime(boolean b) {
        _bShowExecutionTime = b;
    }
    /**
     * Retrieves alias map.
     * @return alias map.
     */
    protected Map<String, String> getAliasMap() {
        return _aliasMap;
    }
    /**
     * Sets alias.
     * @param alias alias.
     * @param value assigned value.
     */
    protected void setAlias(String alias, String value) {
        _aliasMap.put(alias, value);
    }
    /**
     * Case sensitive or not.
     * @return <code>true</code> if case sensitive, otherwise <code>false</code> .
     */
    public boolean isCaseSensitive() {
        return _bCaseSensitive;
    }
    /**
     * Sets case sensitive or not.
     * @param b <code>true</code> if case sensitive, otherwise <code>false</code> .
     */
    public void setCaseSensitive(boolean b) {
        _bCaseSensitive = b;
    }
    /**
     * Retrieves the aliased string.
     * @param str input string.
     * @return aliased string.
     */
    private String getRealString(String str) {
        // One exact, case-sensitive lookup, and the replacement is not substituted again. For
        // example, with exit mapped to quit, "exit" becomes "quit".
        String ret = _aliasMap.get(str);
        return ret == null ? str : ret;
    }
    /**
     * Retrieves parameter map.
     * @return parameter map.
     */
    protected Map<String, Object> getParamMap() {
        return _paramMap;
    }
    /**
     * Sets parameter.
     * @param name parameter name.
     * @param value parameter value.
     */
    public void setParam(String name, Object value) {
        _paramMap.put(name, value);
    }
    /**
     * Retrieves parameter. If parameter is not defined, returns <code>null</code> .
     * @param name parameter name.
     * @return parameter.
     */
    public Object getParam(String name) {
        return _paramMap.get(name);
    }
    /**
     * Adds new command.
     * @param command new command.
     */
    public void addCommand(Command command) {
        String name = command.getName();
        if (!_bCaseSensitive) {
            name = name.toLowerCase();
        }
        // A command with the same stored name replaces the earlier one.
        _commandMap.put(name, command);
        command.setOwner(this);
    }
    /**
     * Executes a command.
     * @param str command string.
     * @return <code>true</code> if success, otherwise <code>false</code> .
     */
    public boolean execute(String str) {
        return execute(str, false);
    }
    /**
     * Executes a command.
     * @param str command string.
     * @param printStr print string or not.
     * @return <code>true</code> if success, otherwise <code>false</code> .
     */
    public boolean execute(String str, boolean printStr) {
        // The command line always goes to the extra outputs, but reaches the console only when
        // printStr is true, as when a script echoes its lines.
        write(str + "\n", printStr);
        Tokenizer st = new Tokenizer(str);
        if (st.hasError()) {
            write("Invalid tokens:" + str + "\n");
            return false;
        }
        // Blank or all-whitespace input fails without any message.
        if (!st.hasMoreTokens()) {
            return false;
        }
        // Every token, arguments included, passes through the alias map before use.
        String   cmdStr   = getRealString(st.nextToken());
        int      len      = st.countTokens();
        String[] args     = new String[len];
        for (int i = 0; i < len; i++) {
            args[i] = getRealString(st.nextToken());
        }
        CommandResponse ret = null;
        String msg = null;
        Command command = getCommand(cmdStr);
        if (command == null) {
            // Names missing from the map go to the unknown-command handler, which receives the
            // unmatched name as cmd.
            command = _unknownCommand;
        }
        if (command != null) {
            try {
                ret = command.run(cmdStr, args);
                msg = ret.getMessage();
            } catch (ArgumentCountException e) {
                msg = command.getUsage();
            } catch (CommandException e) {
                msg = e.getMessage();
            }
        } else {
            StringBuilder buf = new StringBuilder();
            buf.append(cmdStr);
            for (int i = 0; i < len; i++) {
                buf.append(' ').append(args[i]);
            }
            msg = "Unknown Command: " + buf.toString();
        }
        // A missing trailing newline is added so the next prompt starts on its own line.
        if (msg != null && msg.length() > 0) {
            write(msg);
            if (msg.charAt(msg.length() - 1) != '\n') {
                write("\n");
            }
        }
        // False when there was no handler, when the command threw, or when it reported failure.
        return ret == null ? false : ret.isSucceed();
    }
    /**
     * Writes a command response to the console.
     * @param str command response.
     */
    protected void write(String str) {
        write(str, true);
    }
    /**
     * Writes a command response to the console.
     * @param str command response.
     * @param bOutConsole <code>true</code> if outputs to console, otherwise <code>false</code>.
     */
    protected void write(String str, boolean bOutConsole) {
        // An IOException from one output stops writing to the outputs after it. The error goes to
        // standard error and execution carries on.
        try {
            if (bOutConsole) {
                _console.write(str);
            }
            for (int i = 0; i < _outputList.size(); i++) {
                _outputList.get(i).write(str);
            }
        } catch (IOException e) {
            System.err.println(e);
        }
    }
    /**
     * Closes output streams which are not the console.
     */
    protected void closeOutput() {
        // The console is not in this list and is left open.
        for (int i = 0; i < _outputList.size(); i++) {
            _outputList.get(i).close();
        }
    }
    /**
     * Retrieves the command string.
     * @return command string.
     * @throws IOException input/output error.
     */
    protected static String getInput() throws IOException {
        return _reader.readLine();
    }
    /**
     * Executes a command loop.
     */
    public void run() {
        try {
            // The loop ends after the command that called quit() returns.
            while (_bContinue) {
                write(_prompt);
                String s = getInput();
                if (s != null) {
                    try {
                        // The time covers parsing, alias substitution and running, printed for
                        // example as "12ms".
                        long t = System.currentTimeMillis();
                        execute(s);
                        if (_bShowExecutionTime) {
                            write(Long.toString(System.currentTimeMillis() - t) + "ms\n");
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                } else {
                    break;
                }
            }
            closeOutput();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Tokenizer for command strings.
     */
    private static class Tokenizer {
        private List<String> _list = new ArrayList<String>();
        private boolean _bError = false;
        private int _index = 0;
        /**
         * Is white space or not.
         * @param c charactor to test.
         * @return <code>true</code> if white space, otherwise <code>false</code>.
         */
        private static boolean isSpace(char c) {
            return (c == ' ' || c == '\t');
        }
        /**
         * Has error or not.
         * @return <code>true</code> if has error, otherwise <code>false</code>.
         */
        public boolean hasError() {
            return _bError;
        }
        /**
         * Constructor.
         * @param str input string.
         */
        public Tokenizer(String str) {
            int len = str.length();
            int idx = 0;
            char c;
            StringBuilder buf = new StringBuilder();
            while (idx < len) {
                c = str.charAt(idx++);
                if (c == '"') {
                    if (idx == len || idx < len && str.charAt(idx) == '"') {
                        buf.append('"');
                        idx++;
                    } else {
                        // Text right before an opening quote becomes its own token, so ab"cd"
                        // gives ab and cd.
                        if (buf.length() > 0) {
                            _list.add(buf.toString());
                            buf.setLength(0);
                        }
                        // An unclosed quote runs to the end of the line and still yields a token.
                        while (idx < len) {
                            c = str.charAt(idx++);
                            if (c == '"') {
                                if (idx < len && str.charAt(idx) == '"') {
                                    idx++;
                                } else {
                                    break;
                                }
                            }
                            buf.append(c);
                        }
                        // The token is added even if it holds only spaces, which plain tokens
                        // never do.
                        _list.add(buf.toString());
                        buf.setLength(0);
                    }
                } else if (isSpace(c)) {
                    // Runs of spaces or tabs produce no empty tokens.
                    if (buf.length() > 0) {
                        _list.add(buf.toString());
                    }
                    buf.setLength(0);
                } else {
                    buf.append(c);
                }
            }
            if (buf.length() > 0) {
                _list.add(buf.toString());
            }
        }
        /**
         * Has more tokens or not.
         * @return <code>true</code> if has more tokens, otherwise <code>false</code>.
         */
        public boolean hasMoreTokens() {
            return _index < _list.size();
        }
        /**
         * Returns count of tokens.
         * @return count of tokens.
         */
        public int countTokens() {
            return _list.size() - _index;
        }
        /**
         * Returns next token.
         * @return next token.
         */
        public String nextToken() {
            // Raises IndexOutOfBoundsException past the last token, so callers check countTokens
            // or hasMoreTokens first.
            return _list.get(_index++);
        }
    }
    /**
     * Main method.
     * @param args command arguments.
     */
    public static void main(String[] args) {
        CommandTool tool        = new CommandTool();
        // Makes "exit" run the quit command.
        tool.setAlias("exit", "quit");
        tool.addCommand(new Help());
        tool.addCommand(new Alias());
        tool.addCommand(new Set());
        tool.addCommand(new Clear());
        tool.addCommand(new Spool());
        tool.addCommand(new Script());
        tool.run();
    }
}
