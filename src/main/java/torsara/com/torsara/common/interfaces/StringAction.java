/*
 * Callback with no arguments whose execute produces a String value.
 */
package torsara.com.torsara.common.interfaces;

public interface StringAction {
    String execute();
}
