/*
 * Holds only a nested listener interface for changes to a code field and for its completion.
 */
package unnamed;

/** Events of a verification code field. */
public class VerificationCodeWatcher {
    public interface Listener {
        /** The code has reached its full length. */
        void onVerificationCodeCompleted(CharSequence s);

        void onVerificationCodeChanged(CharSequence s, int start, int before, int count);
    }
}
