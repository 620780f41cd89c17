/*
 * Generic callback taking one argument of type T and returning nothing.
 */
package torsara.com.torsara.common.interfaces;

public interface TAction<T> {
    void execute(T obj);
}
