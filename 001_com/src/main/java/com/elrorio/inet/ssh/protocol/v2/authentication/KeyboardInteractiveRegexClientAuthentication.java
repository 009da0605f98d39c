package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.UserAuthInfoRequestPrompt;
import com.elrorio.util.Parameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Answers each prompt with the response of the first entry whose regex matches it.
 */
public class KeyboardInteractiveRegexClientAuthentication extends AbstractKeyboardInteractiveClientAuthentication {

    private final List<Entry> entries;

    /**
     * Returns a default instance with which the given username is used for keyboard interactive authentication, returning the given
     * responses.
     *
     * @param username the authentication username.
     * @param entries the entries used to type responses for interactive authentication.
     */
    public static KeyboardInteractiveRegexClientAuthentication defaultAuthentication(String username, List<Entry> entries) {
        return new KeyboardInteractiveRegexClientAuthentication(KeyboardInteractiveMessages.defaultMessages(), username, entries);
    }

    /**
     * Returns a default instance with which the given username is used for keyboard interactive authentication, returning the given
     * responses.
     *
     * @param username the authentication username.
     * @param entries the entries used to type responses for interactive authentication.
     */
    public static KeyboardInteractiveRegexClientAuthentication defaultAuthentication(String username, Entry ... entries) {
        // Passes the array to the varargs constructor, which wraps it in a list view.
        return new KeyboardInteractiveRegexClientAuthentication(KeyboardInteractiveMessages.defaultMessages(), username, entries);
    }

    /**
     * Constructs an instance with a message codec factory, client username, and the entries used to type the responses sent during
     * interactive authentication.
     *
     * @param codecFactory the factory used to resolve the ssh message codecs.
     */
    public KeyboardInteractiveRegexClientAuthentication(MessageCodec.Factory codecFactory, String username, List<Entry> entries) {
        super(codecFactory, username);
        Parameters.assertNotNull(entries);
        this.entries = entries;
    }

    /**
     * Constructs an instance with a message codec factory, client username, and the entries used to type the responses sent during
     * interactive authentication.
     *
     * @param codecFactory the factory used to resolve the ssh message codecs.
     */
    public KeyboardInteractiveRegexClientAuthentication(MessageCodec.Factory codecFactory, String username, Entry... entries) {
        this(codecFactory, username, Arrays.asList(entries));
    }

    @Override
    protected List<String> responsesFor(String name, String instruction, List<UserAuthInfoRequestPrompt> prompts) throws Exception {
        // One response per prompt, in prompt order. An empty prompt list yields an empty list.
        List<String> responses = new ArrayList<String>(prompts.size());
        for (UserAuthInfoRequestPrompt prompt : prompts) {
            String response = responseFor(prompt.prompt);
            responses.add(response);
        }
        return responses;
    }

    private String responseFor(String prompt) throws Exception {
        for (Entry entry : entries) {
            // String.matches needs the whole prompt to match, so the pattern "Password" does not
            // match the prompt "Password:". Entries are tried in list order.
            if (prompt.matches(entry.regex)) {
                return entry.response;
            }
        }

        // An unmatched prompt aborts authentication, and no response is sent for that request.
        throw new Exception("Unsupported user info prompt: " + prompt);
    }

    /**
     * Pairs a prompt regex with the response typed for it. Both must be non-null.
     */
    public static class Entry {

        public final String regex;
        public final String response;

        public Entry(String regex, String response) {
            Parameters.assertNotNull(regex);
            this.regex = regex;
            Parameters.assertNotNull(response);
            this.response = response;
        }

        @Override
        public String toString() {
            return "Entry {" +
                    "regex='" + regex + '\'' +
                    ", response='" + response + '\'' +
                    '}';
        }
    }

}
