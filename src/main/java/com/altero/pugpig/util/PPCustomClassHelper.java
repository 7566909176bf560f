/*
 * Loads classes by name through reflection and instantiates them, requiring each to be assignable
 * to an expected type. classFromName tries the name as given, then with a package prefix (the
 * given package, or else the expected class's package), and rejects any class that isn't an
 * expectedClass. The instance helpers call it and then use the no-argument constructor, or a
 * constructor matched to the runtime classes of the arguments. On failure they return null and
 * report one developer event through KGAnalyticsManager; a successful load is logged.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class PPCustomClassHelper {

	public static Class classFromName(String className, String packageName, Class expectedClass) {
		Class c = null;
		String analyticsError = null;
		// A null or empty name returns null without reporting anything.
		if (className == null || className.isEmpty())
			return c;

		try {
			// The name is tried as given first; e.g. "Foo" with package "a.b" is then retried as
			// "a.b.Foo".
			c = Class.forName(className);
		} catch (ClassNotFoundException e) {
			if (packageName != null) {
				try {
					c = Class.forName(packageName + "." + className);
				} catch (ClassNotFoundException e1) {
                    analyticsError = PPStringUtils.machineFormat("PPCustomClassHelper: ClassNotFoundException: %s", e1.getMessage());
				}
			} else {
				// Try again with the expected class's package as prefix
				String pugpigPackage = expectedClass.getPackage().getName() + ".";
				// No retry when the name already contains that prefix.
				if (!className.contains(pugpigPackage)) {
					try {
						c = Class.forName(pugpigPackage + className);
					} catch (ClassNotFoundException e1) {
						analyticsError = PPStringUtils.machineFormat("PPCustomClassHelper: ClassNotFoundException: %s", e1.getMessage());
					}
				} else {
					analyticsError = PPStringUtils.machineFormat("PPCustomClassHelper: ClassNotFoundException in classFromName(%s): %s", className, e.getMessage());
				}
			}
		}

		// With a null expectedClass, any class that was found is returned without a type check.
		if (c != null && expectedClass != null) {
			if (!expectedClass.isAssignableFrom(c)) {
				analyticsError = PPStringUtils.machineFormat("PPCustomClassHelper: Unexpected class type: %s isn't a %s", c.getCanonicalName(), expectedClass.getCanonicalName());
				c = null;
			} else {
                PPLog.Log("PPCustomClassHelper: Loaded: %s", c.getCanonicalName());
            }
		}

		// At most one event is sent per call, and it carries the last error recorded.
		if (analyticsError != null)
			KGAnalyticsManager.sharedInstance().trackDeveloperEvent(analyticsError);

		return c;
	}

	public static <TargetClass> TargetClass instanceFromName(String className, Class expectedClass) {
		return instanceFromName(className, null, expectedClass);
	}

	public static <TargetClass> TargetClass instanceFromName(String className, String packageName, Class expectedClass) {
		String analyticsError = null;
		TargetClass o = null;
		try {
			Class c = classFromName(className, packageName, expectedClass);
			// Needs a no-argument constructor that can be accessed; a class that classFromName
			// rejected has already been reported there, and here it yields null.
			o = (TargetClass)(c != null ? c.newInstance() : null);
		} catch (IllegalAccessException e) {
			analyticsError = PPStringUtils.machineFormat("PPCustomClassHelper: IllegalAccessException in classFromName (%s): %s", className, e.getMessage());
		} catch (InstantiationException e) {
			analyticsError = PPStringUtils.machineFormat("PPCustomClassHelper: InstantiationException in classFromName (%s): %s", className, e.getMessage());
		}

		if (analyticsError != null)
			KGAnalyticsManager.sharedInstance().trackDeveloperEvent(analyticsError);

		return o;
	}

	public static <TargetClass> TargetClass instanceFromNameWithParams(String className, String packageName, Class expectedClass, Object...initArgs) {
		Class c = classFromName(className, packageName, expectedClass);
		String analyticsError = null;
		TargetClass o = null;
		if (c != null) {
			try {
				// Parameter types come from each argument's runtime class, so no argument may be
				// null, and the constructor must declare exactly those types, e.g. Integer rather
				// than int.
				Class[] argTypes = new Class[initArgs.length];
				for (int i=0; i<initArgs.length; i++)
					argTypes[i] = initArgs[i].getClass();
				Constructor constructor = c.getDeclaredConstructor(argTypes);
				o = (TargetClass)constructor.newInstance(initArgs);
			} catch (IllegalAccessException e) {
				analyticsError = PPStringUtils.machineFormat("PPCustomClassHelper: IllegalAccessException in classFromName (%s): %s", className, e.getMessage());
			} catch (InstantiationException e) {
				analyticsError = PPStringUtils.machineFormat("PPCustomClassHelper: InstantiationException in classFromName (%s): %s", className, e.getMessage());
			} catch (NoSuchMethodException e) {
				analyticsError = PPStringUtils.machineFormat("PPCustomClassHelper: InstantiationException in classFromName (%s): %s", className, e.getMessage());
			} catch (InvocationTargetException e) {
				analyticsError = PPStringUtils.machineFormat("PPCustomClassHelper: InstantiationException in classFromName (%s): %s", className, e.getMessage());
			}
		}

		if (analyticsError != null)
			KGAnalyticsManager.sharedInstance().trackDeveloperEvent(analyticsError);

		return o;
	}
}
