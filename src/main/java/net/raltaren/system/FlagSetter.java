package net.raltaren.system;

/**
 * Marks the passed holder ready during construction; the holder keeps no reference.
 */
class FlagSetter {
    final FlagHolder owner;

    FlagSetter(FlagHolder o) {
        owner = o;
        System.out.println("InnerClass()");
        o.ready = true;
    }
}
