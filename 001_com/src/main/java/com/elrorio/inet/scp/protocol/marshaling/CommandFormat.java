/*
 * Converts between SCP command-line strings and typed command objects, and holds no state. parse
 * lets CommandLineFormat split the text into a path and options, then picks a command class from
 * which options are present and whether the path is a wildcard. format does the reverse: it maps
 * the command's runtime type to a CommandLine and renders it with hyphen-separated options.
 */
package com.elrorio.inet.scp.protocol.marshaling;

import com.elrorio.inet.scp.protocol.messages.Command;
import com.elrorio.inet.scp.protocol.messages.ReadDirectoryCommand;
import com.elrorio.inet.scp.protocol.messages.ReadFileCommand;
import com.elrorio.inet.scp.protocol.messages.ReadFilesCommand;
import com.elrorio.inet.scp.protocol.messages.WriteDirectoryCommand;
import com.elrorio.inet.scp.protocol.messages.WriteFileCommand;
import com.elrorio.util.Wildcard;

import java.io.IOException;

/**
 * Command line to {@link com.elrorio.inet.scp.protocol.messages.Command} binary representation helper methods.
 */
public class CommandFormat {

    /**
     * Parses command line.
     *
     * @param data Data.
     * @return Resulting command, not {@code null}.
     * @throws IOException If an I/O error has occurred.
     */
    public static Command parse(String data) throws IOException {
        // Throws IOException when the first word is not "scp" or no known option character is
        // found.
        CommandLine commandLine = CommandLineFormat.parse(data);
        boolean preserveFileAttributes = commandLine.contains(CommandOption.PRESERVE_FILE_ATTRIBUTES);
        // Read is tested before write, so a line with both f and t gives a read command. Among
        // reads, a wildcard path wins over r: "scp -r -f *.txt" gives ReadFilesCommand, "scp -r -f
        // dir" gives ReadDirectoryCommand and "scp -f a.txt" gives ReadFileCommand. For writes, r
        // or d gives WriteDirectoryCommand; with neither, it is WriteFileCommand.
        if (commandLine.contains(CommandOption.READ))
            return Wildcard.isWildcard(commandLine.path)
                    ? new ReadFilesCommand(commandLine.path, preserveFileAttributes)
                    : commandLine.contains(CommandOption.RECURSIVE)
                    ? new ReadDirectoryCommand(commandLine.path, preserveFileAttributes)
                    : new ReadFileCommand(commandLine.path, preserveFileAttributes);
        else if (commandLine.contains(CommandOption.WRITE))
            return !commandLine.contains(CommandOption.RECURSIVE) && !commandLine.contains(CommandOption.TARGET_DIRECTORY)
                    ? new WriteFileCommand(commandLine.path, preserveFileAttributes)
                    : new WriteDirectoryCommand(commandLine.path, preserveFileAttributes);
        else
            throw new IOException("Unsupported command line: " + commandLine);
    }

    /**
     * Formats command line.
     *
     * @param value Command to extract command line from, cannot be {@code null}.
     * @return Resulting command line, not {@code null}.
     * @throws IOException If an I/O error has occurred.
     */
    public static String format(Command value) throws IOException {
        // Passing true separates the options, so a ReadFileCommand for "a.txt" with attributes
        // preserved renders as "scp -f -p a.txt".
        CommandLine commandLine = commandLineFor(value);
        return CommandLineFormat.format(commandLine, true);
    }

    /**
     * The preserve option is passed as null when the flag is off, and the CommandLine constructor
     * drops null entries. Option order is direction, then r, then p, so a ReadDirectoryCommand
     * with preserve renders "-f -r -p".
     */
    private static CommandLine commandLineFor(Command value) throws IOException {
        if (value instanceof ReadFileCommand) {
            ReadFileCommand command = (ReadFileCommand) value;
            return new CommandLine(command.path, CommandOption.READ, command.preserveAttributes ? CommandOption.PRESERVE_FILE_ATTRIBUTES : null);
        } else if (value instanceof ReadFilesCommand) {
            ReadFilesCommand command = (ReadFilesCommand) value;
            return new CommandLine(command.path, CommandOption.READ, command.preserveAttributes ? CommandOption.PRESERVE_FILE_ATTRIBUTES : null);
        } else if(value instanceof ReadDirectoryCommand) {
            ReadDirectoryCommand command = (ReadDirectoryCommand) value;
            return new CommandLine(command.path, CommandOption.READ, CommandOption.RECURSIVE,
                    command.preserveAttributes ? CommandOption.PRESERVE_FILE_ATTRIBUTES : null);
        } else if(value instanceof WriteFileCommand) {
            WriteFileCommand command = (WriteFileCommand) value;
            return new CommandLine(command.path, CommandOption.WRITE, command.preserveAttributes ? CommandOption.PRESERVE_FILE_ATTRIBUTES : null);
        } else if(value instanceof WriteDirectoryCommand) {
            WriteDirectoryCommand command = (WriteDirectoryCommand) value;
            return new CommandLine(command.path, CommandOption.WRITE, CommandOption.RECURSIVE,
                    command.preserveAttributes ? CommandOption.PRESERVE_FILE_ATTRIBUTES : null);
        }
        // Reached for any other Command type and for null, because instanceof is false on null.
        throw new IOException("Unsupported command: " + value);
    }

    /**
     * Only static helpers, so instances are not allowed.
     */
    private CommandFormat() {
    }

}
