/*
 * Checks that the launcher grid shows one item per activity name, labelled from the
 * activity_titles array at the same index, and that Glide picks up the app's decode format. The
 * Glide check reads Glide's private decodeFormat field by reflection, so it depends on that
 * field's name.
 */
package com.jallato.djpipipicalonmanturemixoffline;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherGridShowsOneLabelledItemPerActivityName() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        String[] names = activity.getActivityNames();
        String[] titles = activity.getResources().getStringArray(R.array.activity_titles);
        assertEquals(names.length, grid.getAdapter().getItemCount());
        // Every item is expected to be laid out as a child, and each title must line up with
        // getActivityNames index by index.
        assertEquals(names.length, grid.getChildCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(titles[i], ((TextView) grid.getChildAt(i)).getText().toString());
        }
    }

    @Test
    public void glideAppliesGlideConfiguration() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
