/*
 * Checks that DetachingRecyclerView lets go of its adapter on leaving the window: it is attached
 * under an activity's content view with a one-item adapter, then removed from its parent, after
 * which getAdapter must return null.
 */
package com.mivorio.dev763908.app1073451;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {

    @Test
    public void letsGoOfItsAdapterWhenItLeavesTheWindow() {
        // The activity is fully set up so the FrameLayout sits in a window; adding the recycler
        // then really attaches it and removing it really detaches it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // A minimal one-item adapter with empty views; only the fact that an adapter is set
        // matters.
        recycler.setAdapter(new android.support.v7.widget.RecyclerView.Adapter<android.support.v7.widget.RecyclerView.ViewHolder>() {
            @Override
            public android.support.v7.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new android.support.v7.widget.RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        root.addView(recycler);
        assertNotNull(recycler.getAdapter());

        root.removeView(recycler);

        assertNull(recycler.getAdapter());
    }
}
