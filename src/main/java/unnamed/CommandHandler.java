/*
 * One-method callback taking any object as a command, returning any object.
 */
package unnamed;

public interface CommandHandler {
    Object handleCommand(Object obj);
}
