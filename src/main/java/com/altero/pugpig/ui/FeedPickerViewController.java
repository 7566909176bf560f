/*
 * Builds a screen with a themed title above a list of the configured endpoints' names. A tap makes
 * the chosen endpoint's URL the active endpoint and then calls the app delegate's pickEndpoint.
 * Names come from each endpoint's Name entry and the selection from the same endpoint's URL entry.
 */
package com.altero.pugpig.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;

/**
 * Lets the user choose among the configured feeds ("OPDS Feeds") when none is selected
 * automatically.
 */
public class FeedPickerViewController extends AppCompatViewController {

    @Override
    public void viewDidLoad() {
        PPTheme theme = PPTheme.currentTheme();
        // Kept final for the click listener, which looks up the tapped endpoint by the same index
        // the names list uses; both lists share an order, so position 2 picks the third endpoint's
        // URL.
        final ArrayList<Dictionary> endpoints = PPConfig.sharedConfig().endpoints();
        ArrayList<String> names = new ArrayList<String>();
        for (Dictionary endpoint : endpoints) {
            names.add((String) endpoint.objectForKey("Name"));
        }

        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackgroundColor(theme.colorForKey("Feeds.BackgroundColor"));

        TextView title = new TextView(this);
        title.setText(R.string.pugpig_title_feeds);
        // 16 dp converted to pixels, so the padding keeps its physical size at any screen density.
        int padding = (int) PPTheme.dpToPixels(16);
        title.setPadding(padding, padding, padding, padding);
        theme.styleTextViewWithName(title, "Feeds.Title");
        view.addView(title);

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Styled on every call because convertView may be a recycled row.
                TextView item = (TextView) super.getView(position, convertView, parent);
                PPTheme.currentTheme().styleTextViewWithName(item, "Feeds.List");
                return item;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                AppDelegate appDelegate = (AppDelegate) Application.delegate();
                appDelegate.setActiveEndpoint((String) endpoints.get(position).objectForKey("URL"));
                appDelegate.pickEndpoint();
            }
        });
        // A height of 0 with weight 1 gives the list all the height left below the title.
        view.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(view);
    }
}
