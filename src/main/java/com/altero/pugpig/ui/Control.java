/*
 * Target-action event dispatch for views. A control keeps registrations of a target object, a
 * method name and an event bit mask in an EventManager. Sending an event mask calls, by
 * reflection, every registered method whose mask overlaps it. Registration and removal hold the
 * list's lock, while sending copies the matching entries under the lock and calls them outside it,
 * so a called method may add or remove registrations.
 */
package com.altero.pugpig.ui;

import com.altero.pugpig.util.Dispatch;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * A view that sends control events (bit masks) to target methods named by string.
 */
public interface Control {

    void addActionForControlEvents(Object target, String selector, int controlEvents);

    void removeActionForControlEvents(Object target, String selector, int controlEvents);

    void sendActionsForControlEvents(int controlEvents);

    /**
     * Keeps a control's (target, method name, event mask) registrations and sends events to them.
     */
    class EventManager {
        /**
         * One registration. Its mask is mutable, so repeated adds and removes edit it in place.
         */
        private static class Action {
            final Object target;
            final String selector;
            int controlEvents;

            Action(Object target, String selector, int controlEvents) {
                this.target = target;
                this.selector = selector;
                this.controlEvents = controlEvents;
            }
        }

        private final Object owner;
        private final ArrayList<Action> actions = new ArrayList<>();

        public EventManager(Object owner) {
            this.owner = owner;
        }

        /**
         * Adding the same target and method again adds the new event bits to its mask.
         */
        public void addActionForControlEvents(Object target, String selector, int controlEvents) {
            synchronized (actions) {
                for (Action action : actions) {
                    // Targets are compared by identity and method names by string equality.
                    if (action.target == target && action.selector.equals(selector)) {
                        // Registering with mask 1 and then again with mask 2 leaves one entry with
                        // mask 3.
                        action.controlEvents |= controlEvents;
                        return;
                    }
                }
                actions.add(new Action(target, selector, controlEvents));
            }
        }

        /**
         * Clears the given event bits; a registration left with no bits is dropped.
         */
        public void removeActionForControlEvents(Object target, String selector, int controlEvents) {
            synchronized (actions) {
                // Walks backwards so that removing an entry does not shift the ones still to
                // visit. With mask 3, removing 1 leaves 2, and removing 2 then drops the entry.
                for (int i = actions.size() - 1; i >= 0; i--) {
                    Action action = actions.get(i);
                    if (action.target == target && action.selector.equals(selector)) {
                        action.controlEvents &= ~controlEvents;
                        if (action.controlEvents == 0) {
                            actions.remove(i);
                        }
                    }
                }
            }
        }

        /**
         * Calls every registered method whose mask shares a bit with controlEvents, in the order
         * they were added. A method taking one parameter gets the sender, a method taking none is
         * called without it; private methods and superclass methods are found too.
         */
        public void sendActionsForControlEvents(int controlEvents, Object sender) {
            // The copy is taken under the lock, so the calls below run without it and cannot be
            // disturbed by a method that registers or removes actions.
            ArrayList<Action> matching = new ArrayList<>();
            synchronized (actions) {
                for (Action action : actions) {
                    if ((action.controlEvents & controlEvents) != 0) {
                        matching.add(action);
                    }
                }
            }
            for (Action action : matching) {
                // The method is looked up on every send, by the target's class, the name and the
                // sender's class. A null sender gives null as the parameter type.
                Method method = Dispatch.method(action.target.getClass(), action.selector, sender == null ? null : sender.getClass(), true);
                // The parameter count decides whether the sender is passed.
                if (method.getParameterTypes().length == 0) {
                    Dispatch.invokeMethod(method, action.target);
                } else {
                    Dispatch.invokeMethod(method, action.target, sender);
                }
            }
        }
    }
}
