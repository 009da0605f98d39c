/*
 * Holds one prompt string and an echo flag. The string is checked with assertNotNull, and both
 * fields are final, set once by the constructor.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import static com.elrorio.util.Parameters.assertNotNull;

public class UserAuthInfoRequestPrompt {

    public final String prompt;
    public final boolean echo;

    public UserAuthInfoRequestPrompt(String prompt, boolean echo) {
        assertNotNull(prompt);
        this.prompt = prompt;
        this.echo = echo;
    }

    @Override
    public String toString() {
        return "UserAuthInfoRequestPrompt {" +
                "prompt='" + prompt + '\'' +
                ", echo=" + echo +
                '}';
    }

}
