package com.altero.pugpig.util;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class PPDispatchUtils {

    private static class Request implements Runnable {
        final Object target;
        final String methodName;
        final Object argument;

        Request(Object target, String methodName, Object argument) {
            this.target = target;
            this.methodName = methodName;
            this.argument = argument;
        }

        @Override
        public void run() {
            synchronized (requests) {
                if (!requests.remove(this)) {
                    return;
                }
            }
            Method method = Dispatch.method(target.getClass(), methodName, argument == null ? null : argument.getClass(), false);
            if (method.getParameterTypes().length == 0) {
                Dispatch.invokeMethod(method, target);
            } else {
                Dispatch.invokeMethod(method, target, argument);
            }
        }
    }

    private static final ArrayList<Request> requests = new ArrayList<>();

    /**
     * Calls target's method (any access; no argument, or one taking argument) on the main thread
     * after the delay, in place of any call of the same method on the same target still waiting.
     */
    public static void performNewSelectorAfterDelay(Object target, String methodName, Object argument, double seconds) {
        Request request = new Request(target, methodName, argument);
        synchronized (requests) {
            cancelPreviousPerformRequestsWithSelector(target, methodName, argument);
            requests.add(request);
            Dispatch.mainQueue().postDelayed(request, (long) (seconds * 1000));
        }
    }

    /**
     * Cancels the waiting calls of the method on the target, whatever their argument.
     */
    public static void cancelPreviousPerformRequestsWithSelector(Object target, String methodName, Object argument) {
        synchronized (requests) {
            for (int i = requests.size() - 1; i >= 0; i--) {
                Request request = requests.get(i);
                if (request.target == target && request.methodName.equals(methodName)) {
                    Dispatch.mainQueue().removeCallbacks(request);
                    requests.remove(i);
                }
            }
        }
    }
}
