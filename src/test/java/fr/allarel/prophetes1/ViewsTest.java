/*
 * Robolectric tests of two custom views. The first checks that a DetachingRecyclerView loses its
 * adapter once it is removed from an attached parent. The others build an AspectRatioImageView
 * through the image helper and size it through the measure helper with exact specs. Each such view
 * shows the same 200x100 drawable, so its expected sizes keep a 2:1 ratio.
 */
package fr.allarel.prophetes1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Test
    public void recyclerViewDropsItsAdapterWhenDetached() {
        // setup() runs the activity through creation to its resumed state, so the root set as
        // content below is attached to a window and the later removal detaches the list.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            // Three items give the list real content to lay out before it is detached.
            @Override public int getItemCount() { return 3; }
        });
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(list);
        assertNotNull(list.getAdapter());
        // The adapter is asserted non-null just before this removal, so its loss can only come
        // from the detach.
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    /**
     * A null widthRatio or parentId leaves that attribute out entirely, so only the aspect mode
     * shapes the view.
     */
    private static AspectRatioImageView image(String mode, String widthRatio, String parentId) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, mode);
        if (widthRatio != null) builder.addAttribute(R.attr.widthRatio, widthRatio);
        if (parentId != null) builder.addAttribute(R.attr.parentId, parentId);
        AttributeSet attrs = builder.build();
        // The activity is only built, never set up; it serves here as a context.
        AspectRatioImageView view = new AspectRatioImageView(Robolectric.buildActivity(Activity.class).get(), attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(View view, int width, int height) {
        // EXACTLY specs hand the view fixed bounds; the asserts show it then shrinks one side to
        // keep the drawable's ratio.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Test
    public void imageTakesItsDrawablesAspectRatioInEachMode() {
        AspectRatioImageView byWidth = image("1", null, null);
        measure(byWidth, 300, 1000);
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = image("2", null, null);
        measure(byHeight, 1000, 150);
        // The 150 height is kept and the width follows as 150 × 2 = 300.
        assertEquals(300, byHeight.getMeasuredWidth());
        assertEquals(150, byHeight.getMeasuredHeight());

        AspectRatioImageView inside = image("3", null, null);
        // The square box fits a 2:1 image by its width: 300 wide, then 300 / 2 = 150 high.
        measure(inside, 300, 300);
        assertEquals(300, inside.getMeasuredWidth());
        assertEquals(150, inside.getMeasuredHeight());
    }

    @Test
    public void imageIsCappedByAFractionOfItsAncestor() {
        // The ancestor is 200 wide and the ratio is 0.5, so the width is capped at 100 and the
        // height becomes 100 / 2 = 50.
        AspectRatioImageView view = image("3", "0.5", "@android:id/content");
        FrameLayout parent = new FrameLayout(view.getContext());
        parent.setId(android.R.id.content);
        parent.setLayoutParams(new ViewGroup.LayoutParams(200, 400));
        parent.addView(view);
        measure(view, 300, 300);
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(50, view.getMeasuredHeight());

        // In a window where no ancestor has the id, only the spec sizes limit it.
        AspectRatioImageView unmatched = image("3", "0.5", "@android:id/button1");
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(unmatched);
        measure(unmatched, 300, 300);
        assertEquals(300, unmatched.getMeasuredWidth());
        assertEquals(150, unmatched.getMeasuredHeight());
    }
}
