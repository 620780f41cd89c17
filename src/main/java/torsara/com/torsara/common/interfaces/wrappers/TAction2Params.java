/*
 * Callback taking two arguments of independent types and returning nothing.
 */
package torsara.com.torsara.common.interfaces.wrappers;

public interface TAction2Params<T1,T2>{
    void execute(T1 obj1, T2 obj2);
}
