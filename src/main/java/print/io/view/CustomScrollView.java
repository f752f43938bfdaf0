/*
 * Forwards each scroll change of a ScrollView to one optional listener, after the ScrollView
 * itself has handled it.
 */
package print.io.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its scroll changes to a listener.
 */
public class CustomScrollView extends ScrollView {

    public interface ScrollViewChangedListener {
        void onScrollViewChanged(int left, int top, int oldLeft, int oldTop);
    }

    private ScrollViewChangedListener listener;

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewChangedListener(ScrollViewChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        // With no listener set, scrolling works as usual and nothing is reported; setting a new
        // listener replaces the old one.
        if (listener != null) {
            listener.onScrollViewChanged(left, top, oldLeft, oldTop);
        }
    }
}
