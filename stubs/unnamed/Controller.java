package unnamed;

// Stand-in for the controller that a kind 4 TaskRunnable disables: it keeps the flag.
public class Controller {
    public boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
