/*
 * Keeps one lazily created shared registry that maps MIME type strings to delegate classes.
 * Document type classes register themselves from static field initializers, and delegateForType
 * later builds a delegate from the class stored for a type. The first class registered for a type
 * wins.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Helper;

import java.util.ArrayList;

public class DocumentTypeManager {
    /* Instance variables. */
    protected Dictionary internalTypes;
    
    /* Class variable(s). */
    private static DocumentTypeManager StaticSharedManager;
    
    private Dictionary internalTypes() {
        return internalTypes;
    }
    
    private void setInternalTypes(Dictionary value) {
        internalTypes = value;
    }
    
    /** Provides singleton access to a document type manager. */
    public static DocumentTypeManager sharedManager() {
        if (StaticSharedManager == null) {
            // init must run here before any registerClass or delegateForType call, because both
            // read internalTypes without a null check.
            StaticSharedManager = (DocumentTypeManager)new DocumentTypeManager().init();
        }
        
        return StaticSharedManager;    
    }
    
    public DocumentTypeDelegate delegateForType(String type) {
        Class itemClass = (Class)internalTypes.objectForKey(type);
        
        /* Don't throw for an unregistered type -- just return null. */
        if (itemClass == null) {
            return null;
        }
        
        return (DocumentTypeDelegate)Helper.constructClass(itemClass);
    }
    
    /** Initialises the type registry and returns this. */
    public Object init() {
        this.setInternalTypes(new Dictionary());
        return this;
    }
    
    public boolean registerClass(Class delegateClass, String mimeType) {
        // A type already registered keeps its first class: a second class for
        // "text/cache-manifest" gets false and changes nothing.
        if (internalTypes.objectForKey(mimeType) != null) {
            return false;
        }
        
        internalTypes.setObject(delegateClass, mimeType);
        return true;
    }
    
    public ArrayList registeredTypes() {
        return internalTypes.allKeys();
    }
}
