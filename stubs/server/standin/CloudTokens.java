/*
 * Stand-in state shared by the contacts-service login and the contact backup server (see
 * README): the tokens the login issues, each for one account.
 */
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class CloudTokens {

    private static final Map<String, String> accounts = new HashMap<String, String>();

    private CloudTokens() {
    }

    /** Issues a new token for the account. */
    public static synchronized String issue(String account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        accounts.put(token, account);
        return token;
    }

    /** The account the token was issued for, or null for a token never issued. */
    public static synchronized String accountOf(String token) {
        return token == null ? null : accounts.get(token);
    }
}
