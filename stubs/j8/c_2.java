// Stand-in for the tour library's spotlight: dims the activity, cuts out each target's shape in turn, shows its overlay.
package j8;

import android.animation.TimeInterpolator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Finishing here removes the overlay at once with no fade-out, whereas the library first fades the
 * spotlight out over the set duration and interpolator before removing it.
 */
public class c_2 {
    private final Activity activity;
    private final List<e_2> targets;
    private final int color;
    private final long duration;
    private final TimeInterpolator interpolator;
    private final j8.a_2 listener;
    private SpotView view;
    private int current = -1;

    private c_2(a_2 b) {
        activity = b.activity;
        targets = b.targets;
        color = b.color;
        duration = b.duration;
        interpolator = b.interpolator;
        listener = b.listener;
    }

    /** Starts the tour at the first target. */
    public void m() {
        if (view != null || targets.isEmpty()) return;
        view = new SpotView(activity);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(duration).setInterpolator(interpolator);
        if (listener != null) listener.a();
        show(0);
    }

    /** Ends the current target and shows the next, or finishes after the last. */
    public void k() {
        if (view == null) return;
        int next = current + 1;
        endCurrent();
        if (next < targets.size()) show(next);
        else i();
    }

    /** Finishes the tour and removes the overlay. */
    public void i() {
        if (view == null) return;
        endCurrent();
        view.removeAllViews();
        ((ViewGroup) view.getParent()).removeView(view);
        view = null;
        if (listener != null) listener.b();
    }

    private void show(int index) {
        current = index;
        e_2 target = targets.get(index);
        view.removeAllViews();
        if (target.overlay != null) {
            if (target.overlay.getParent() instanceof ViewGroup) {
                ((ViewGroup) target.overlay.getParent()).removeView(target.overlay);
            }
            view.addView(target.overlay, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        view.invalidate();
        if (target.listener != null) target.listener.a();
    }

    private void endCurrent() {
        if (current < 0) return;
        e_2 target = targets.get(current);
        current = -1;
        if (target.listener != null) target.listener.b();
    }

    public static class a_2 {
        private final Activity activity;
        private List<e_2> targets = new ArrayList<>();
        private int color = 0xCC000000;
        private long duration = 1000L;
        private TimeInterpolator interpolator = new DecelerateInterpolator(2f);
        private j8.a_2 listener;

        public a_2(Activity activity) { this.activity = activity; }

        public a_2 f(List<e_2> targets) {
            this.targets = new ArrayList<>(targets);
            return this;
        }

        public a_2 c(int colorRes) {
            color = activity.getResources().getColor(colorRes, activity.getTheme());
            return this;
        }

        public a_2 d(long duration) {
            this.duration = duration;
            return this;
        }

        public a_2 b(TimeInterpolator interpolator) {
            this.interpolator = interpolator;
            return this;
        }

        public a_2 e(j8.a_2 listener) {
            this.listener = listener;
            return this;
        }

        public c_2 a() { return new c_2(this); }
    }

    private class SpotView extends FrameLayout {
        private final Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);

        SpotView(Context context) {
            super(context);
            setWillNotDraw(false);
            clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int saved = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
            canvas.drawColor(color);
            e_2 target = current < 0 ? null : targets.get(current);
            if (target != null && target.anchor != null && target.shape != null) {
                int[] anchorAt = new int[2];
                int[] selfAt = new int[2];
                target.anchor.getLocationInWindow(anchorAt);
                getLocationInWindow(selfAt);
                target.shape.draw(canvas, anchorAt[0] - selfAt[0] + target.anchor.getWidth() / 2f,
                        anchorAt[1] - selfAt[1] + target.anchor.getHeight() / 2f, clear);
            }
            canvas.restoreToCount(saved);
        }
    }
}
