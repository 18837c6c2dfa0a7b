package com.AllaVex;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void timeIsMinutesSecondsAndMinusOneIsAPlaceholder() {
        assertEquals("1:05", TimeFormat.format(65999));
        assertEquals("-:--", TimeFormat.format(-1));
    }

    @Test
    public void rowTapAndLongPressReachTheScreenWithTheRowPosition() {
        final List<String> calls = new ArrayList<String>();
        PlaylistAdapter.OnItemClickListener clicks = new PlaylistAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                calls.add("click " + position);
            }
        };
        PlaylistAdapter.ContextMenuProvider menus = new PlaylistAdapter.ContextMenuProvider() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, int position) {
                calls.add("menu " + position);
            }
        };
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
        PlaylistAdapter adapter = new PlaylistAdapter(activity, clicks, menus, null, R.layout.audio_list_row_audio470952);
        list.setAdapter(adapter);
        Playlist playlist = new Playlist.PlaylistBuilder("test", "Test").addTracks(new String[] { "a.mp3", "b.mp3" },
                new String[] { "", "Second" }, new String[] { "", "About b" }, new String[] { "asset", "asset" }).build();
        playlist.setCurrentIndex(1);
        adapter.setPlaylist(playlist);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        TextView firstTitle = (TextView) first.findViewById(R.id.row_title);
        TextView secondTitle = (TextView) second.findViewById(R.id.row_title);
        assertEquals("a.mp3", firstTitle.getText().toString());
        assertEquals(View.GONE, first.findViewById(R.id.row_description).getVisibility());
        assertEquals(Typeface.BOLD, secondTitle.getTypeface().getStyle());

        second.performClick();
        second.performLongClick();
        assertEquals("[click 1, menu 1]", calls.toString());
    }
}
