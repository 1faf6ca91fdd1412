/*
 * Builds j6, j7, j8 and jd instances in a Robolectric activity and checks them through standard
 * view calls. The checks cover scroll limits, drag, fling, taps leading to clicks, detaching, and
 * placement in a vertical LinearLayout. show sets a view as the content, 100 px wide, and runs the
 * main looper so layout finishes before any check.
 */
package elnefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RenderersTest {
    private Activity m_oActivity;
    private AttributeSet m_oAttrs;

    @Before
    public void setUp() {
        m_oActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // A minimal attribute set holding only layout_width, for the constructors that take
        // attributes.
        m_oAttrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.layout_width, "match_parent").build();
    }

    private static MotionEvent touch(int iAction, float fY) {
        // Each event lands at x 50, with down time and event time both now and no meta state.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), iAction, 50, fY, 0);
    }

    private void show(View oView, int iHeight) {
        m_oActivity.setContentView(oView, new ViewGroup.LayoutParams(100, iHeight));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scrollViewRendererScrollsFlingsTouchesAndDetaches() {
        j6 oScroll = new j6(m_oActivity, m_oAttrs);
        View oChild = new View(m_oActivity);
        // A 2000 px child in a 500 px view leaves 1500 px of scroll range, the limit a scroll to
        // 5000 is expected to stop at.
        oChild.setMinimumHeight(2000);
        oScroll.addView(oChild);
        show(oScroll, 500);
        assertTrue(oScroll.isAttachedToWindow());
        assertFalse(oScroll.isLayoutRequested());

        oScroll.scrollTo(0, 5000);
        assertEquals(1500, oScroll.getScrollY());

        oScroll.scrollTo(0, 0);
        // A down event alone is not intercepted, but dispatching it is consumed.
        assertFalse(oScroll.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, 400)));
        assertTrue(oScroll.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 400)));
        // The drag from 400 to 100 covers 300 px; the check below allows it some slack by asking
        // only for more than 200.
        oScroll.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100));
        oScroll.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100));
        assertTrue(oScroll.getScrollY() > 200);

        oScroll.scrollTo(0, 0);
        // After 100 ms of looper time and one computeScroll, the fling must have moved but stayed
        // within the 1500 px limit.
        oScroll.fling(4000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        oScroll.computeScroll();
        assertTrue(oScroll.getScrollY() > 0 && oScroll.getScrollY() <= 1500);

        ((ViewGroup) oScroll.getParent()).removeView(oScroll);
        assertFalse(oScroll.isAttachedToWindow());
    }

    @Test
    public void viewAndTableRenderersTakeTouchEvents() {
        for (FrameLayout oRenderer : new FrameLayout[] { new j7(m_oActivity), new j8(m_oActivity, m_oAttrs, 0) }) {
            boolean[] rClicked = { false };
            // A tap's click is posted to the main looper, so the looper is idled before the flag
            // is checked.
            oRenderer.setOnClickListener(v -> rClicked[0] = true);
            show(oRenderer, 100);
            assertFalse(oRenderer.shouldDelayChildPressedState());
            assertTrue(oRenderer.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10)));
            assertTrue(oRenderer.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10)));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(rClicked[0]);
        }
    }

    @Test
    public void labelRendererIsShownInALayout() {
        LinearLayout oLayout = new LinearLayout(m_oActivity);
        oLayout.setOrientation(LinearLayout.VERTICAL);
        jd oInCode = new jd(m_oActivity);
        jd oFromAttributes = new jd(m_oActivity, m_oAttrs);
        oLayout.addView(oInCode, new LinearLayout.LayoutParams(100, 20));
        oLayout.addView(oFromAttributes, new LinearLayout.LayoutParams(100, 30));
        show(oLayout, 100);
        assertTrue(oInCode.isShown() && oFromAttributes.isShown());
        // Stacked vertically, the second view starts where the 20 px first one ends and keeps its
        // own 30 px height.
        assertEquals(20, oFromAttributes.getTop());
        assertEquals(30, oFromAttributes.getHeight());
    }
}
