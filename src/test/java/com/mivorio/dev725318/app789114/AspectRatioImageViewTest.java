/*
 * Checks how AspectRatioImageView sizes itself under Robolectric. Each test builds a view through
 * view(), which sets the fit attribute, optionally names an ancestor with width and height ratios,
 * and gives the view a 200x100 drawable; the test then measures it under chosen specs and reads
 * the measured size. Every expected number follows from that drawable's 2:1 ratio.
 */
package com.mivorio.dev725318.app789114;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView view(String fit, String ancestor, String widthRatio, String heightRatio) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit);
        // With no ancestor, all three ancestor attributes are left out, so the ratios are only set
        // when an ancestor is named.
        if (ancestor != null) {
            builder.addAttribute(R.attr.ancestorId, ancestor)
                    .addAttribute(R.attr.widthRatio, widthRatio)
                    .addAttribute(R.attr.heightRatio, heightRatio);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        // A 200x100 intrinsic size gives a width-to-height ratio of 2, which the expected sizes
        // below are derived from.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    @Test
    public void fittingWidthGivesHeightFromDrawableRatio() {
        AspectRatioImageView view = view("width", null, null, null);
        // Width fixed at 300 and height unspecified, so height comes from the ratio: 300 / 2 =
        // 150.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void fittingBothKeepsWholeImageInsideBothLimits() {
        AspectRatioImageView view = view("width|height", null, null, null);
        // Fitting the 300 width would need 300 / 2 = 150 high, over the 90 limit, so height
        // governs instead: 90 * 2 = 180 wide.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(90, MeasureSpec.AT_MOST));
        assertEquals(180, view.getMeasuredWidth());
        assertEquals(90, view.getMeasuredHeight());
    }

    @Test
    public void namedAncestorWithRatiosCapsTheSize() {
        FrameLayout ancestor = new FrameLayout(activity);
        // Given the id that "@android:id/content" names; the middle layout sits in between, so the
        // named ancestor is not the view's direct parent.
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout middle = new FrameLayout(activity);
        ancestor.addView(middle);
        AspectRatioImageView view = view("width", "@android:id/content", "0.5", "0.5");
        middle.addView(view);

        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // 400 * 0.5 = 200 wide at most, so the 200x100 drawable keeps its own height
        assertEquals(100, view.getMeasuredHeight());
    }
}
