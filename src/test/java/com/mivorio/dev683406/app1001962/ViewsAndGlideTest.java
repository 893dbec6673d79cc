/*
 * Checks three pieces of view and image setup inside a Robolectric activity. It checks how
 * AspectRatioImageView sizes itself from its scaleFlags attribute and its drawable. It checks that
 * DetachingRecyclerView drops its adapter once removed from the window. It also checks that the
 * Glide singleton picks up the decode format configured through the manifest.
 */
package com.mivorio.dev683406.app1001962;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ViewsAndGlideTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Builds the view with the given flag string as if inflated from XML and gives it a 200x100
     * (2:1) bitmap. It then measures the view against a 300x300 spec in the given mode.
     */
    private AspectRatioImageView measured(String flags, int specMode) {
        AspectRatioImageView view = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.scaleFlags, flags).build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.measure(MeasureSpec.makeMeasureSpec(300, specMode), MeasureSpec.makeMeasureSpec(300, specMode));
        return view;
    }

    @Test
    public void aspectRatioImageViewFitsTheDrawableInsideTheBoxOrMatchesOneSide() {
        // With both flags and AT_MOST the drawable is fitted inside the box: width is the limit,
        // so the view is 300 wide and 300 / 2 = 150 high.
        AspectRatioImageView both = measured("matchWidth|matchHeight", MeasureSpec.AT_MOST);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // matchHeight alone takes the full 300 height and derives the width as 300 * 2 = 600,
        // going past the exact 300 width spec.
        AspectRatioImageView height = measured("matchHeight", MeasureSpec.EXACTLY);
        assertEquals(600, height.getMeasuredWidth());
        assertEquals(300, height.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenItLeavesTheWindow() {
        FrameLayout root = new FrameLayout(activity);
        // Making the root the activity's content means adding the recycler attaches it to a
        // window.
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new FrameLayout(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        root.addView(recycler);
        assertNotNull(recycler.getAdapter());
        // Removing it from the attached root detaches the recycler from the window, and that
        // detach is what must clear its adapter.
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideAppliesGlideConfigurationFromTheManifest() throws Exception {
        // The decode format is read through getDeclaredMethod plus setAccessible, because the
        // accessor cannot be called directly from this package.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        // Glide.get builds the singleton on first use and applies the configuration declared in
        // the manifest, which must yield PREFER_ARGB_8888.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(activity)));
    }
}
