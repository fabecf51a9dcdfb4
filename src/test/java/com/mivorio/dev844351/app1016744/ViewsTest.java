/*
 * Robolectric tests for three behaviours. The first is how AspectRatioImageView sizes itself from
 * its drawable, its fitTo flags and an optional ancestor that caps its width. The second is that a
 * screen's list is a DetachingRecyclerView that drops its adapter when the screen is destroyed.
 * The third is that Glide's setup picks up the app's decode format. The measure helper wraps the
 * view in a 400x400 frame with the recycler id, so a parentId of @id/recycler finds that frame.
 */
package com.mivorio.dev844351.app1016744;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    final Application app = RuntimeEnvironment.getApplication();

    private AttributeSetBuilder fit(String flags) {
        // Sets the custom fitTo attribute; flags combine with a bar, as in width|height.
        return Robolectric.buildAttributeSet().addAttribute(R.attr.fitTo, flags);
    }

    /** Measures the view with a 200x100 drawable inside a 400x400 parent with the id "recycler". */
    private AspectRatioImageView measure(AttributeSetBuilder attrs, int widthSpec, int heightSpec) {
        AspectRatioImageView view = new AspectRatioImageView(app, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        FrameLayout parent = new FrameLayout(app);
        // This id is what a parentId of @id/recycler looks for among the view's ancestors.
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        parent.addView(view);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    @Test
    public void aspectRatioImageViewFollowsItsDrawable() {
        // With fitTo width, the exact width of 300 is kept and the 2:1 drawable gives 300 / 2 =
        // 150 high.
        assertEquals(150, measure(fit("width"), makeMeasureSpec(300, EXACTLY), makeMeasureSpec(1000, AT_MOST))
                .getMeasuredHeight());
        // With fitTo height, the exact height of 50 is kept and gives 50 × 2 = 100 wide.
        assertEquals(100, measure(fit("height"), makeMeasureSpec(1000, AT_MOST), makeMeasureSpec(50, EXACTLY))
                .getMeasuredWidth());
        // With width|height, parentId and widthRatio 0.5, the 400-wide frame caps the width at 0.5
        // × 400 = 200 although the spec says 300. The height then follows the drawable at 200 / 2
        // = 100, not the exact 1000.
        AspectRatioImageView capped = measure(fit("width|height").addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5"), makeMeasureSpec(300, EXACTLY), makeMeasureSpec(1000, EXACTLY));
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());

        // in a window where no ancestor has the id, the walk ends at the window root
        AspectRatioImageView alone = new AspectRatioImageView(app, fit("width|height")
                .addAttribute(R.attr.parentId, "@id/play").addAttribute(R.attr.widthRatio, "0.5").build());
        // Reusing the capped view's drawable keeps the same 200x100 ratio.
        alone.setImageDrawable(capped.getDrawable());
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(alone);
        alone.measure(makeMeasureSpec(300, EXACTLY), makeMeasureSpec(1000, EXACTLY));
        // With no matching ancestor, no cap applies and the exact width of 300 stays.
        assertEquals(300, alone.getMeasuredWidth());
    }

    @Test
    public void screenListDropsItsAdapterWhenDestroyed() {
        // A Device is made before the screen is built and destroyed at the end of the test.
        Device device = new Device();
        ActivityController<Audio576209> screen = Robolectric.buildActivity(Audio576209.class).setup();
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        assertTrue(list instanceof DetachingRecyclerView);
        assertNotNull(list.getAdapter());
        // The controller walks the activity through pause, stop and destroy in turn, and the list
        // must have dropped its adapter by the end.
        screen.pause().stop().destroy();
        assertNull(list.getAdapter());
        device.destroy();
    }

    @Test
    public void glideTakesTheAppModule() throws Exception {
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        // setAccessible lets reflection call the method whatever its declared access.
        format.setAccessible(true);
        // Glide.get(app) sets up Glide for the app, so the format read back is the one its
        // configuration chose; ARGB_8888 is expected.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(app)));
    }
}
