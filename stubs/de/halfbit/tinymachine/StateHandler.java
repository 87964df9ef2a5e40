/*
 * Stand-in for the TinyMachine library, which no registry here serves; written from this app's
 * callers. Marks a method of a state machine's handler object as the handler of one state.
 */
package de.halfbit.tinymachine;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface StateHandler {
    /** The state this method handles. */
    int state();

    /**
     * Type.OnEvent (the default): called as (String event, TinyMachine machine) for each event
     * fired in the state. Type.OnEntry (0): called with no arguments when the state is entered.
     */
    int type() default Type.OnEvent;

    interface Type {
        int OnEntry = 0;
        int OnEvent = 1;
    }
}
