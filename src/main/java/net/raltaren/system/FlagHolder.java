/*
 * Creating a FlagHolder makes a FlagSetter, which sets ready to true.
 */
package net.raltaren.system;

public class FlagHolder {
    boolean ready;
    private int counter;

    public FlagHolder() {
        new FlagSetter(this);
    }
}
