/*
 * Calls methods looked up by name through reflection, either after a delay or on the main thread,
 * using Android Handlers. Each posted call is wrapped in an Invocation and kept in a shared,
 * locked list until it runs or is cancelled. This lets the cancel methods find calls by target,
 * method name and argument. Lookup walks the class and its superclasses, and single-parameter
 * lookups are cached by class, name, parameter type and preference. The main-looper Handler and
 * the one background-thread Handler are each created lazily under their own lock and then reused.
 */
package com.altero.pugpig.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.HashMap;

public class Dispatch {

    /**
     * The runnable calls selector with no argument or with object, depending on its parameter
     * count; a method with more parameters is not called. It removes its Invocation from the list
     * afterwards, even if the call throws.
     */
    private static class Invocation {
        Invocation(final Object target, final Method selector, final Object object) {
            this.target = target;
            this.selector = selector;
            this.object = object;
            this.runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        int paramCount = Invocation.this.selector.getParameterTypes().length;
                        if (paramCount == 0) {
                            invokeMethod(Invocation.this.selector, Invocation.this.target);
                        }
                        else if (paramCount == 1) {
                            invokeMethod(Invocation.this.selector, Invocation.this.target, Invocation.this.object);
                        }
                    } finally {
                        synchronized (invocations) {
                            invocations.remove(Invocation.this);
                        }
                    }
                }
            };
        }
        public final Object target;
        public final Method selector;
        public final Object object;
        public final Runnable runnable;
        /**
         * The Handler the runnable was posted to, set right after construction; the cancel methods
         * compare its looper with the caller's.
         */
        public Handler queue;
    }

    /**
     * Looks up methodName taking object's runtime class, or no parameter when object is null. The
     * call is posted to the calling thread's looper, with the delay in seconds truncated to whole
     * milliseconds: 0.25 gives 250.
     */
    public static void performSelectorAfterDelay(Object target, String methodName, Object object, double seconds) {
        Class paramType = object == null ? null : object.getClass();
        Method method = method(target.getClass(), methodName, paramType, false);

        Invocation invocation = new Invocation(target, method, object);
        Handler queue = currentQueue();
        invocation.queue = queue;
        // Because the add happens before the post under the same lock, the runnable's own removal
        // can't run first and leave a stale entry.
        synchronized (invocations) {
            invocations.add(invocation);
            queue.postDelayed(invocation.runnable, (int) (1000 * seconds));
        }
    }

    /**
     * Like the delayed form, but posts with no delay to the main queue, so calls from any thread
     * run on the UI thread in the order posted.
     */
    public static void performSelectorOnMainThread(Object target, String methodName, Object object) {
        Class paramType = object == null ? null : object.getClass();
        Method method = method(target.getClass(), methodName, paramType, false);

        Invocation invocation = new Invocation(target, method, object);
        Handler queue = mainQueue();
        invocation.queue = queue;
        synchronized (invocations) {
            invocations.add(invocation);
            queue.post(invocation.runnable);
        }
    }

    /**
     * Cancels only on the current thread's looper. Callbacks are removed through the Handler they
     * were posted to, since removeCallbacks matches by Handler as well as by Runnable.
     */
    public static void cancelPreviousPerformRequest(Object target) {
        Handler queue = currentQueue();
        // The list is cloned under the lock, so items removed while the copy is walked are
        // handled by the copy.
        ArrayList<Invocation> localCopy;
        synchronized (invocations) {
            localCopy = (ArrayList<Invocation>)invocations.clone();
        }
        for (int i = 0; i < localCopy.size(); i++) {
            Invocation invocation = localCopy.get(i);
            // Targets are matched by identity. An invocation from another looper is still dropped
            // from the list, but its callback stays posted, so it still runs and its own removal
            // then finds nothing.
            if (invocation.target == target) {
                synchronized (invocations) {
                    if (invocation.queue.getLooper() == queue.getLooper())
                        invocation.queue.removeCallbacks(invocation.runnable);
                    invocations.remove(invocation);
                }
            }
        }
    }

    /**
     * Also requires the same method name and the same argument object by identity; null matches
     * only calls posted with null, and all overloads of the name match.
     */
    public static void cancelPreviousPerformRequestsWithSelector(Object target, String methodName, Object object) {
        Handler queue = currentQueue();
        ArrayList<Invocation> localCopy;
        synchronized (invocations) {
            localCopy = (ArrayList<Invocation>)invocations.clone();
        }
        for (int i = 0; i < localCopy.size(); i++) {
            Invocation invocation = localCopy.get(i);
            if (invocation.target == target && invocation.selector.getName().equals(methodName) && invocation.object == object) {
                synchronized (invocations) {
                    if (invocation.queue.getLooper() == queue.getLooper())
                        invocation.queue.removeCallbacks(invocation.runnable);
                    invocations.remove(invocation);
                }
            }
        }
    }

    private static final ArrayList<Invocation> invocations = new ArrayList<>();

    /**
     * On the main thread this returns the shared main Handler. Other threads get a new Handler on
     * their own looper each call, which the cancel methods still match by looper.
     */
    public static Handler currentQueue() {
        Handler ret;
        Looper looper = Looper.myLooper();
        if(looper == Looper.getMainLooper()) {
            ret = mainQueue();
        } else {
            ret = new Handler(looper);
        }
        return ret;
    }

    /**
     * The argument is unused. Every call returns one Handler on a single HandlerThread, started on
     * first use, so posted work runs one task at a time in order.
     */
    public static Handler globalQueue(int dummy) {
        synchronized (globalQueueLock) {
            if (globalQueue == null) {
                HandlerThread thread = new HandlerThread("GlobalConcurrentThread");
                // The thread is started first because getLooper waits until the thread's looper
                // exists.
                thread.start();
                globalQueue = new Handler(thread.getLooper());
            }
            return globalQueue;
        }
    }

    /**
     * Cache used only by the four-argument lookup.
     */
    private static HashMap<String, Method> cachedMethods = new HashMap<>();

    public static String describeMethod(Class clazz, String method, Class... paramTypes) {
        StringBuilder paramList = new StringBuilder();
        if (paramTypes != null) {
            for (int i = 0; i < paramTypes.length; i++) {
                if (i != 0) {
                    paramList.append(", ");
                }
                paramList.append(paramTypes[i].getName());
            }
        }
        return String.format("%s.%s(%s)", clazz.getName(), method, paramList);
    }

    /**
     * Unchecked exceptions from the target are rethrown as they are and checked ones are wrapped
     * in UndeclaredThrowableException; access failures become Error.
     */
    public static Object invokeMethod(Method method, Object target, Object... args) {
        try {
            return method.invoke(target, args);
        }
        catch (IllegalAccessException e) {
            throw new Error(e);
        }
        catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            if (cause instanceof RuntimeException)
                throw (RuntimeException) cause;
            else
                throw new UndeclaredThrowableException(cause);
        }
    }

    /**
     * Finds a method named method with no parameter, or one parameter accepting paramType,
     * searching clazz and then each superclass until one yields a match. An exact match ends the
     * search: no parameter when paramType is null, or a parameter of exactly paramType. A wider
     * match is kept, but a second one in the same class throws NoSuchMethodError. With
     * preferNoParam, a no-parameter method is taken for a given paramType, though a later wider
     * one-parameter match in the same class replaces it.
     */
    public static Method method(Class clazz, String method, Class paramType, boolean preferNoParam) {
        // For a class named Foo, method bar and a String argument without preference, the key is
        // "Foobarjava.lang.Stringfalse"; "#" marks no parameter type.
        String key = clazz.getName() + method + (paramType == null ? "#" : paramType.getName()) + preferNoParam;

        Method ret = cachedMethods.get(key);
        if (ret != null)
            return ret;

        Method bestMatch = null;
        boolean duplicate = false;
        Class seekClass = clazz;
        while (bestMatch == null && seekClass != null){
            Method[] methods = seekClass.getDeclaredMethods();
            for(Method meth :  methods) {
                if(meth.getName().equals(method)) {
                    Class[] params = meth.getParameterTypes();
                    int paramCount = params.length;
                    if (paramCount == 0) {
                        if (paramType == null) {
                            //Exact match of preferred; break out immediately
                            bestMatch = meth;
                            break;
                        } else if (preferNoParam && !duplicate) {
                            bestMatch = meth;
                        }
                    }
                    if (paramCount == 1) {
                        Class param = params[0];
                        // Identity test on Class objects: for a String argument, a method taking
                        // Object is only a wider match, while one taking String ends the search.
                        if (param == paramType) {
                            // Exact match of preferred; break out immediately
                            bestMatch = meth;
                            break;
                        } else if(paramType == null || param.isAssignableFrom(paramType)) {
                            if (duplicate)
                                throw new NoSuchMethodError(describeMethod(clazz, method, paramType));
                            bestMatch = meth;
                            duplicate = true;
                        }
                    }
                }
            }
            seekClass = seekClass.getSuperclass();
        }
        if(bestMatch == null) {
            throw new NoSuchMethodError(describeMethod(clazz, method, paramType));
        }
        // Lets private and protected methods be invoked later; cached results skip this step.
        bestMatch.setAccessible(true);

        // The whole cache is dropped once it holds more than 256 entries, so it never grows past
        // 257.
        if (cachedMethods.size() > 256) {
            Helper.Log("Dispatch cache size exceeded");
            cachedMethods.clear();
        }
        cachedMethods.put(key, bestMatch);

        return bestMatch;
    }

    /**
     * Takes the first method, searching up from clazz, whose parameter count equals the given one
     * and whose parameters each accept the matching given type. Unlike the four-argument form it
     * has no ambiguity check and no cache. Null or no paramTypes match only no-parameter methods.
     */
    public static Method method(Class clazz, String method, Class... paramTypes) {
        Method ret = null;
        Class seekClass = clazz;
        int paramCount = paramTypes == null ? 0 : paramTypes.length;
        while (ret == null && seekClass != null){
            Method[] methods = seekClass.getDeclaredMethods();
            for(Method meth :  methods) {
                if(meth.getName().equals(method)) {
                    Class[] params = meth.getParameterTypes();
                    if(params.length == paramCount) {
                        boolean allParamsMatch = true;
                        for(int paramIdx = 0; paramIdx < params.length; paramIdx++) {
                            allParamsMatch = (params[paramIdx] == paramTypes[paramIdx]) || (params[paramIdx].isAssignableFrom(paramTypes[paramIdx]));
                            if(!allParamsMatch)
                                break;
                        }
                        if(allParamsMatch) {
                            ret = meth;
                            break;
                        }
                    }
                }
            }
            seekClass = seekClass.getSuperclass();
        }
        if(ret == null) {
            throw new NoSuchMethodError(describeMethod(clazz, method, paramTypes));
        }
        ret.setAccessible(true);
        return ret;
    }

    /**
     * Created lazily under its own lock, so every caller shares one Handler on the main looper.
     */
    public static Handler mainQueue() {
        synchronized (mainQueueLock) {
            if (mainQueue == null) {
                mainQueue = new Handler(Looper.getMainLooper());
            }
            return mainQueue;
        }
    }

    private static Handler mainQueue = null;
    private static final Object mainQueueLock = new Object();
    private static Handler globalQueue = null;
    private static final Object globalQueueLock = new Object();
}
