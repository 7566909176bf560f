/*
 * Gathers share intents from every added sharing service, drops any intent whose target component
 * is already listed, and opens a system chooser over what is left. The constructor clears the
 * image cache held statically by DocumentSharingBase, and both attach settings also write static
 * DocumentSharingBase fields, so they reach every service rather than only this manager's. The
 * calls run in order: construct, add services, set options, then share.
 */
package com.altero.pugpig.sharing;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.altero.pugpig.app.Application;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

//  Coordinate displaying a sharing sheet offering all services
//  which are available.

public class ShareManager {
    
    private ArrayList<DocumentSharingDelegate> services;
    private String chooserTitle = "";
    
    
    public ShareManager(String title) {
        chooserTitle = title;
        services = new ArrayList<DocumentSharingDelegate>();
        DocumentSharingBase.resetCachedImage();
    }
    
    /**
     * canShare is checked only here, so a service that cannot share at this moment is never asked
     * for intents later.
     */
    public void addSharingService(DocumentSharingDelegate service) {
        if (service.canShare()) {
            services.add(service);
        }
    }
    
    public void attachImageLinkWithRelation(String linkRelation) {
        DocumentSharingBase.attachLinkRelation = linkRelation;
    }
    
    public void setAttachSnapshot(boolean attachSnapshot) {
        DocumentSharingBase.attachSnapshot = attachSnapshot;
    }
    
    public void share() {
        share(Application.topActivity());
    }
    
    public void share(Activity activity) {
        
        List<Intent> targets = new ArrayList<Intent>();
        for (DocumentSharingDelegate service : services) {
            for (Intent intent : service.getIntents()) {
                boolean duplicate = false;
                for(Intent prevIntent : targets) {
                    // Intents are matched by component, so when two services target the same
                    // activity the one added first wins.
                    if(prevIntent.getComponent().equals(intent.getComponent())) {
                        duplicate = true;
                        break;
                    }
                }
                
                if(!duplicate) {
                    targets.add(intent);
                }
            }
        }
        // With no targets no chooser is started and the call does nothing.
        if (targets.size() > 0) {
            // the last target becomes the chooser's main intent, the rest are offered as initial intents
            Intent chooserIntent = Intent.createChooser(targets.remove(targets.size()-1), chooserTitle);
            // The main intent is removed before toArray, so it is not offered a second time among
            // the initial intents.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toArray(new Parcelable[targets.size()]));
            activity.startActivity(chooserIntent);
        }
        
    }
    
}
