/*
 * Builds the sign-in payload from a connection entry: a Site whose content URL is the entry's site
 * id, and Credentials holding either a personal access token name and secret or a user name and
 * password, wrapped in a CredentialsInfo.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.rest;

import com.pelvonia.asteria.flowlibrary2.component.tableau.connection.TableauConnectionEntry;
import com.pelvonia.asteria.flowlibrary2.component.tableau.rest.json.Credentials;
import com.pelvonia.asteria.flowlibrary2.component.tableau.rest.json.CredentialsInfo;
import com.pelvonia.asteria.flowlibrary2.component.tableau.rest.json.Site;

public class TableauUtil {
    /**
     * Only static helpers live here, so no instances are created.
     */
    private TableauUtil() {
    }

    public static CredentialsInfo createCredentialsInfo(TableauConnectionEntry connectionEntry) {
        Site site = new Site();
        site.setContentUrl(connectionEntry.getSiteId());

        Credentials credentials = new Credentials();
        // Exactly one pair of credential fields is set, and the other pair is left unset on the
        // Credentials object.
        if (connectionEntry.isAuthPersonalAccessToken()) {
            credentials.setPersonalAccessTokenName(connectionEntry.getPersonalAccessTokenName());
            credentials.setPersonalAccessTokenSecret(connectionEntry.getPersonalAccessTokenSecret());
        } else {
            credentials.setName(connectionEntry.getUserName());
            credentials.setPassword(connectionEntry.getPassword());
        }
        // The site is attached whichever authentication mode was chosen.
        credentials.setSite(site);

        CredentialsInfo credentialsInfo = new CredentialsInfo();
        credentialsInfo.setCredentials(credentials);
        return credentialsInfo;
    }
}
