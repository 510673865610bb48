package element;

/**
 * A switch registered with the engine under a variable's name; its value gates that variable's
 * triggers.
 */
public interface Plugin {

    float getValue();
}
