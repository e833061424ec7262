/*
 * Robolectric tests of how AspectRatioImageView measures a 100 x 50 drawable, a 2:1 ratio, under
 * exact measure specs. The aspectFlags attribute chooses which side comes from the box and which
 * is derived. parentId together with widthRatio caps the width by a fraction of a parent's size
 * when a view with that id is found. Each test builds attributes with Robolectric's attribute set
 * builder, measures once and checks the measured pixels.
 */
package com.zalrerel.assala;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A view showing a 100 x 50 drawable. */
    private AspectRatioImageView view(AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        // The drawable's intrinsic size sets the ratio the view keeps.
        view.setImageDrawable(drawable);
        return view;
    }

    /** The view, measured in a box of the given size. */
    private AspectRatioImageView measured(AttributeSet attrs, int width, int height) {
        AspectRatioImageView view = view(attrs);
        // Both specs are EXACTLY, so any measured size that differs from the box comes from the
        // view's own ratio rules.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view;
    }

    private static AttributeSet flags(String flags) {
        // Flags are given by name and combined with "|", as in layout XML.
        return Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFlags, flags).build();
    }

    @Test
    public void widthFlagDerivesHeightFromWidth() {
        // A width of 300 gives a height of 300 / 2 = 150; the box's height of 1000 is not used.
        AspectRatioImageView view = measured(flags("width"), 300, 1000);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void heightFlagDerivesWidthFromHeight() {
        // A height of 80 gives a width of 80 × 2 = 160, and the box's width of 1000 is ignored.
        AspectRatioImageView view = measured(flags("height"), 1000, 80);
        assertEquals(160, view.getMeasuredWidth());
        assertEquals(80, view.getMeasuredHeight());
    }

    @Test
    public void bothFlagsFitTheImageInsideTheBox() {
        // A width of 400 would need a height of 200, more than 100, so the height limits: 100 high
        // and 200 wide.
        AspectRatioImageView view = measured(flags("width|height"), 400, 100);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void parentWithTheGivenIdCapsTheSize() {
        FrameLayout parent = new FrameLayout(context);
        parent.setId(android.R.id.content);
        // The parent's size is given only through its layout params; the parent itself is never
        // measured.
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFlags, "width")
                .addAttribute(R.attr.parentId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        AspectRatioImageView view = view(attrs);
        parent.addView(view);
        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY));
        // half of the parent's 400 px: the height follows the capped width
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void aParentIdMissingFromTheWindowLeavesTheBox() {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFlags, "width")
                .addAttribute(R.attr.parentId, "@android:id/list")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        // The view sits in an activity's content, where no view has the id list. The cap falls
        // away, and the box width of 300 gives a height of 150.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY));
        assertEquals(150, view.getMeasuredHeight());
    }
}
