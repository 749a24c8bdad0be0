// Stand-in for the Firebase task type: c(listener) tells the listener once the task is complete.
package z4;

public class i_2 {
    public i_2 c(OnCompleteListener listener) {
        // The listener runs at once here, while the real task posts it to the main thread.
        listener.onComplete(this);
        return this;
    }

    public interface OnCompleteListener {
        void onComplete(i_2 task);
    }
}
