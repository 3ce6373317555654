// Plain stand-in for androidx.recyclerview.widget.RecyclerView: only the nested Adapter,
// ViewHolder and LayoutParams types the project uses. The view itself lays out nothing and the
// adapter's notify methods tell nobody.
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter subclasses compile and bind through ViewHolder, but unlike the library, where notify
 * calls make the attached RecyclerView update its items, these empty notify methods never lead to
 * onBindViewHolder.
 */
public class RecyclerView extends ViewGroup {

    public RecyclerView(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyItemChanged(int position) {
        }

        public final void notifyItemInserted(int position) {
        }

        public final void notifyItemRemoved(int position) {
        }

        public final void notifyItemRangeRemoved(int positionStart, int itemCount) {
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
