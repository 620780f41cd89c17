/*
 * Supplies a single typed value through getValue.
 */
package torsara.com.torsara.framework.serverapi.abs.params;

public interface BaseParam<T> {
	public T getValue();
}
