package net.raltaren.system;

/**
 * Sets its holder's ready flag to true and prints a line when constructed.
 */
class FlagSetter {
    final FlagHolder owner;

    FlagSetter(FlagHolder holder) {
        owner = holder;
        System.out.println("InnerClass()");
        holder.ready = true;
    }
}
