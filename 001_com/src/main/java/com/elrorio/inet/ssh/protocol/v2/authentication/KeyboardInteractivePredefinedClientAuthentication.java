package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.UserAuthInfoRequestPrompt;
import com.elrorio.util.Parameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Answers every info request from the same fixed list of responses, one response per prompt.
 */
public class KeyboardInteractivePredefinedClientAuthentication extends AbstractKeyboardInteractiveClientAuthentication {

    /**
     * Returns a default instance with which the given username is used for keyboard interactive authentication, returning the given
     * responses.
     *
     * @param username the authentication username.
     * @param responses the responses to use for interactive authentication.
     */
    public static KeyboardInteractivePredefinedClientAuthentication defaultAuthentication(String username, List<String> responses) {
        return new KeyboardInteractivePredefinedClientAuthentication(KeyboardInteractiveMessages.defaultMessages(), username, responses);
    }

    /**
     * Held as given, not copied.
     */
    private final List<String> responses;

    /**
     * Constructs an instance with a message codec factory, client username, and the list of responses to be returned for interactive
     * authentication.
     *
     * @param codecFactory the factory used to resolve the ssh message codecs.
     */
    public KeyboardInteractivePredefinedClientAuthentication(MessageCodec.Factory codecFactory, String username, List<String> responses) {
        super(codecFactory, username);
        Parameters.assertNotNull(responses);
        this.responses = responses;
    }

    /**
     * Constructs an instance with a message codec factory, client username, and the list of responses to be returned for interactive
     * authentication.
     *
     * @param codecFactory the factory used to resolve the ssh message codecs.
     */
    public KeyboardInteractivePredefinedClientAuthentication(MessageCodec.Factory codecFactory, String username, String ... responses) {
        // Arrays.asList wraps the array without copying.
        this(codecFactory, username, Arrays.asList(responses));
    }

    @Override
    protected List<String> responsesFor(String name, String instruction, List<UserAuthInfoRequestPrompt> prompts) {
        List<String> answers = new ArrayList<>(prompts.size());
        for (int i = 0; i < prompts.size(); i++) {
            answers.add(i < responses.size() ? responses.get(i) : "");
        }
        return answers;
    }

}
