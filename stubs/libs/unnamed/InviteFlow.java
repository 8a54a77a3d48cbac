// Stand-in for the Digits SDK's InviteFlow: the screens InviteActivity runs.
package unnamed;

public interface InviteFlow {
    void start();

    void onBackPressed();
}
