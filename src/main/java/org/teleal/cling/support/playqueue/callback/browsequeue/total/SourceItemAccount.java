package org.teleal.cling.support.playqueue.callback.browsequeue.total;

/**
 * A queue of a source the speaker signs in to itself (Douban, Pandora), with the account it is
 * signed in with. MarkSearch carries the sign-in status code; "1" means signed in.
 */
public class SourceItemAccount extends SourceItemBase {
    public String MarkSearch = "";
    public String Icon = "";
    public String Login_username = "";
    public String Login_password = "";
    public String Http_proxy = "";

    public boolean isLoginOK() {
        return MarkSearch != null && MarkSearch.trim().equals("1");
    }
}
