/*
 * Robolectric tests for a RecyclerView subclass that lets go of its adapter once removed from its
 * window, and for a focus helper that turns AudioManager focus-change codes into listener calls.
 * The first test attaches the list to a real activity's content so that removing it triggers a
 * detach. The second feeds each focus code straight to the helper and records the calls in order.
 */
package com.mivorio.dev786971.fatimatachtoukt.app909825;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.media.AudioManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsAndFocusTest {

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        // setup() takes the activity to its resumed state with a window, so views added to its
        // content are attached.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        final DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // A minimal three-item adapter; only its presence matters here.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        root.addView(list);
        assertNotNull(list.getAdapter());

        // Removing the view detaches it from the window, which is what clears the adapter.
        root.removeView(list);

        assertNull(list.getAdapter());
    }

    @Test
    public void focusHelperTurnsEachFocusCodeIntoAListenerCall() {
        final List<String> calls = new ArrayList<>();
        // The change callback is called directly, without first requesting focus.
        final AudioFocusHelper helper = new AudioFocusHelper(RuntimeEnvironment.getApplication(), new AudioFocusListener() {
            @Override
            public void onFocusGained() {
                calls.add("gained");
            }

            @Override
            public void onFocusLost(boolean canDuck) {
                calls.add(canDuck ? "lost, may duck" : "lost");
            }
        });

        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // A transient loss is reported the same way as a permanent one, with canDuck false.
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Only this code passes canDuck as true.
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);

        final List<String> expected = new ArrayList<>();
        expected.add("gained");
        expected.add("lost");
        expected.add("lost");
        expected.add("lost, may duck");
        assertEquals(expected, calls);
    }
}
