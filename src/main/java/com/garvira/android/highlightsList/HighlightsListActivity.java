/*
 * Lists the users who made the passed highlights and, on a tap, offers a menu to open that user's
 * profile or the highlight itself. Row i shows the user of annotation i, so the tapped position
 * kept in selectedPosition also indexes annotations when a menu item is chosen.
 */
package com.garvira.android.highlightsList;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garvira.android.R;
import com.garvira.android.models.Annotation;
import com.garvira.android.models.User;
import com.garvira.android.shared.BaseActivity;
import com.garvira.android.shared.UserListAdapter;
import com.garvira.android.utils.IntentFactory;

import java.util.ArrayList;

public class HighlightsListActivity extends BaseActivity {

    private UserListAdapter adapter;
    private ArrayList<Annotation> annotations;

    ListView listView;
    int selectedPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The "highlights" extra must be present, since the loop below iterates it directly.
        annotations = (ArrayList<Annotation>) getIntent().getSerializableExtra("highlights");

        setContentView(R.layout.activity_highlights_list);

        listView = (ListView) findViewById(R.id.usersListView);
        ArrayList<User> users = new ArrayList<>();
        for (Annotation a: annotations) {
            users.add(a.user);
        }
        adapter = new UserListAdapter(this, users);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedPosition = position;
                // Registering only around openContextMenu lets a plain tap open the menu, and
                // unregistering right after stops long-presses from opening it.
                registerForContextMenu(listView);
                openContextMenu(listView);
                unregisterForContextMenu(listView);
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(getString(R.string.go_to));

        menu.add(getString(R.string.see_profile));
        menu.add(getString(R.string.add_comment));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Annotation selectedAnnotation = annotations.get(selectedPosition);

        // Items are told apart by title: the see_profile title opens the user's profile, and any
        // other item, here add_comment, opens the annotation.
        if (item.getTitle().equals(getString(R.string.see_profile))) {
            startActivity(IntentFactory.profileIntent(this, selectedAnnotation.user));
        } else {
            startActivity(IntentFactory.annotationIntent(this, selectedAnnotation));
        }
        return true;
    }
}
