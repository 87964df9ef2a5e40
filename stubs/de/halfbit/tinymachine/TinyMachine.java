/*
 * Stand-in for the TinyMachine library, which no registry here serves; written from this app's
 * callers. A small working state machine: the handler object's @StateHandler methods handle the
 * events of their state and run when their state is entered.
 */
package de.halfbit.tinymachine;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class TinyMachine {
    private final Object mHandler;
    private final Map<Integer, Method> mEventHandlers = new HashMap<>();
    private final Map<Integer, Method> mEntryHandlers = new HashMap<>();
    private int mState;

    /** Starts in initialState without running its entry handler. */
    public TinyMachine(Object handler, int initialState) {
        mHandler = handler;
        mState = initialState;
        for (Method method : handler.getClass().getMethods()) {
            StateHandler annotation = method.getAnnotation(StateHandler.class);
            if (annotation != null) {
                (annotation.type() == StateHandler.Type.OnEntry ? mEntryHandlers : mEventHandlers)
                        .put(annotation.state(), method);
            }
        }
    }

    /** Passes the event to the current state's event handler; a state without one ignores it. */
    public void fireEvent(String event) {
        Method method = mEventHandlers.get(mState);
        if (method != null) {
            invoke(method, event, this);
        }
    }

    /**
     * Enters the state and runs its entry handler at once, on this thread. A transition to the
     * current state changes nothing.
     */
    public void transitionTo(int state) {
        if (state == mState) {
            return;
        }
        mState = state;
        Method method = mEntryHandlers.get(state);
        if (method != null) {
            invoke(method);
        }
    }

    private void invoke(Method method, Object... args) {
        try {
            method.invoke(mHandler, args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        }
    }
}
