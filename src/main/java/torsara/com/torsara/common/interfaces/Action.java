/*
 * Callback with no arguments and no result, run through execute.
 */
package torsara.com.torsara.common.interfaces;

public interface Action {
    void execute();
}
