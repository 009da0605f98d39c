package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.UserAuthInfoRequestPrompt;
import com.elrorio.util.Parameters;
import com.elrorio.util.cli.Console;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers keyboard-interactive prompts by asking the user on a console.
 */
public class KeyboardInteractiveConsoleClientAuthentication extends AbstractKeyboardInteractiveClientAuthentication {

    /**
     * Returns a default instance which triggers interactive authentication in the system console.
     * 
     * @param codecFactory the factory used to resolve the ssh message codecs.
     * @param username the authentication username.
     */
    public static KeyboardInteractiveConsoleClientAuthentication systemConsoleAuthentication(MessageCodec.Factory codecFactory, String username) {
        // Uses the codec factory given, not the default keyboard-interactive messages.
        return new KeyboardInteractiveConsoleClientAuthentication(codecFactory, username, Console.systemConsole());
    }

    /**
     * Returns a default instance which triggers interactive authentication in the system console.
     * The {@link KeyboardInteractiveMessages#defaultMessages()} is used for message codecs.
     *
     * @param username the authentication username.
     */
    public static KeyboardInteractiveConsoleClientAuthentication systemConsoleAuthentication(String username) {
        return new KeyboardInteractiveConsoleClientAuthentication(KeyboardInteractiveMessages.defaultMessages(),
                username, Console.systemConsole());
    }

    private final Console console;

    /**
     * Constructs an instance with a message codec factory, client username, and console.
     *
     * @param codecFactory the factory used to resolve the ssh message codecs.
     */
    public KeyboardInteractiveConsoleClientAuthentication(MessageCodec.Factory codecFactory, String username, Console console) {
        super(codecFactory, username);
        Parameters.assertNotNull(console);
        this.console = console;
    }

    @Override
    protected List<String> responsesFor(String name, String instruction, List<UserAuthInfoRequestPrompt> prompts) throws Exception {
        // The request name and instruction are printed before the prompts, on every info request.
        console.println(name);
        console.println(instruction);

        // One console answer per prompt, in prompt order. An empty prompt list sends an empty
        // response list without asking anything.
        List<String> responses = new ArrayList<String>(prompts.size());
        for (UserAuthInfoRequestPrompt prompt : prompts) {
            String response = console.prompt(prompt.prompt);
            responses.add(response);
        }
        return responses;
    }

}
