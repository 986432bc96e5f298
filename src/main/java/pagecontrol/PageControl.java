package pagecontrol;

import android.view.View;
import android.view.ViewGroup;

/**
 * A row of page indicators, one view per page, of which one is selected. Tapping an indicator
 * reports its page.
 */
public class PageControl {

    public interface Listener {
        View createPageView(int pageNo);

        void onPageClick(int pageNo);
    }

    protected final ViewGroup container;
    protected final Listener listener;
    protected int selected = -1;

    public PageControl(ViewGroup container, Listener listener, int pageCount) {
        this.container = container;
        this.listener = listener;
        if (container == null)
            return;
        container.removeAllViews();
        for (int i = 0; i < pageCount; i++) {
            final int pageNo = i;
            View v = listener.createPageView(i);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PageControl.this.listener.onPageClick(pageNo);
                }
            });
            container.addView(v);
        }
        select(0, false);
    }

    /**
     * Marks the indicator of pageNo as selected and all others as not selected.
     */
    public void select(int pageNo, boolean animated) {
        if (container == null || pageNo < 0 || pageNo >= container.getChildCount())
            return;
        selected = pageNo;
        for (int i = 0; i < container.getChildCount(); i++) {
            View v = container.getChildAt(i);
            v.setSelected(i == pageNo);
            if (animated && i == pageNo) {
                v.setScaleX(0.8f);
                v.setScaleY(0.8f);
                v.animate().scaleX(1f).scaleY(1f).start();
            }
        }
    }
}
