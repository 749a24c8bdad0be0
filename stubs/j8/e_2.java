// Stand-in for the tour library's target: an anchor view, the shape cut out around it, an overlay view, a listener.
package j8;

import android.view.View;

import l8.Shape;

public class e_2 {
    final View anchor;
    final Shape shape;
    final View overlay;
    final b_2 listener;

    private e_2(a_2 builder) {
        anchor = builder.anchor;
        shape = builder.shape;
        overlay = builder.overlay;
        listener = builder.listener;
    }

    public static class a_2 {
        private View anchor;
        /**
         * A null shape cuts nothing out here, while the library defaults to a circle.
         */
        private Shape shape;
        private View overlay;
        private b_2 listener;

        public a_2 d(View anchor) {
            this.anchor = anchor;
            return this;
        }

        public a_2 g(Shape shape) {
            this.shape = shape;
            return this;
        }

        public a_2 f(View overlay) {
            this.overlay = overlay;
            return this;
        }

        public a_2 e(b_2 listener) {
            this.listener = listener;
            return this;
        }

        public e_2 a() { return new e_2(this); }
    }
}
