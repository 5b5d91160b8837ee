// Plain stand-in for kotlinx.coroutines' internals: the token a successful tryResume returns; it
// is passed back to completeResume to dispatch the resumed value.
package unnamed;

public final class ResumeToken {
    public static final ResumeToken INSTANCE = new ResumeToken();

    private ResumeToken() {
    }
}
