/*
 * Contract for command link handlers built by name from the config. Each is constructed without
 * arguments, given its parameters, and then offered links, answering whether it took each one.
 */
package com.altero.pugpig.products;

import android.net.Uri;

import com.altero.pugpig.util.Dictionary;

/**
 * A custom command URL provider named in the config ("Custom Command Urls": class name to
 * parameters). Created by name with a no-argument constructor, then given its parameters;
 * AppDelegate offers it every command link the built-in hosts do not take.
 */
public interface PPCommandUrl {

    void initWithParameters(Dictionary parameters);

    /**
     * @return true if the link was handled
     */
    boolean executeCommand(Uri commandUri);
}
