/*
 * Empty class with no fields or methods; instances carry no state.
 */
package fenlerex;

public class Context {
}
