/*
 * No-op TAction whose execute ignores its argument, usable wherever a callback is required.
 */
package torsara.com.torsara.common.interfaces.wrappers;

import torsara.com.torsara.common.interfaces.TAction;

public class EmptyTAction<T> implements TAction<T>{
    @Override
    public void execute(T obj) {
    }
}
