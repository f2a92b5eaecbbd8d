/*
 * A soft command identified only by its label; the OK one is shared through AppContext, while
 * Anuluj gets a new instance each time.
 */
package pl.calmetix.pacman;

/**
 * A soft command (OK or cancel) that the phone prompt hands to the shown screen's onEvent.
 */
public final class Command {
    public final String label;

    public Command(String label) {
        this.label = label;
    }
}
