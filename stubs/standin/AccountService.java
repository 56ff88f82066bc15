package standin;

/**
 * An online service's stand-in as a speaker signs in there for the app: it checks the name and
 * password the speaker hands on, and gives the account as the speaker then reports it.
 */
public interface AccountService {

    /** The account as the speaker reports it once signed in; null when the name or password is wrong. */
    String signIn(String name, String password);
}
