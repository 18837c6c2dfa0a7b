package com.AllaVex;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void minusOneTimeIsAPlaceholder() {
        assertEquals("-:--", TimeFormat.format(-1));
    }

    @Test
    public void aRowWithoutTitleShowsItsUriHidesAnEmptyDescriptionAndTheCurrentRowIsBold() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
        PlaylistAdapter adapter = new PlaylistAdapter(activity, null, null, null, R.layout.audio_list_row_audio470952);
        list.setAdapter(adapter);
        Playlist playlist = new Playlist.PlaylistBuilder("test", "Test").addTracks(new String[] { "a.mp3", "b.mp3" },
                new String[] { "", "Second" }, new String[] { "", "About b" }, new String[] { "asset", "asset" }).build();
        playlist.setCurrentIndex(1);
        adapter.setPlaylist(playlist);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        View first = list.getChildAt(0);
        TextView firstTitle = (TextView) first.findViewById(R.id.row_title);
        TextView secondTitle = (TextView) list.getChildAt(1).findViewById(R.id.row_title);
        assertEquals("a.mp3", firstTitle.getText().toString());
        assertEquals(View.GONE, first.findViewById(R.id.row_description).getVisibility());
        assertEquals(Typeface.BOLD, secondTitle.getTypeface().getStyle());
    }
}
