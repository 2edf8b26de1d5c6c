// Working replacement for FlowLayout (com.zhy.view.flowlayout, not served): a FlowLayout of the adapter's tags;
// a click toggles a tag's selection (shown as View.isSelected, so state_selected selectors apply).
package com.zhy.view.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import java.util.Set;
import java.util.TreeSet;

public class TagFlowLayout extends FlowLayout {
    private TagAdapter<?> adapter;
    private final TreeSet<Integer> selected = new TreeSet<>();

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagAdapter<?> getAdapter() {
        return adapter;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setAdapter(TagAdapter<?> adapter) {
        this.adapter = adapter;
        selected.clear();
        removeAllViews();
        if (adapter == null) return;
        TagAdapter raw = adapter;
        for (int i = 0; i < raw.getCount(); i++) {
            final int position = i;
            final View view = raw.getView(this, i, raw.getItem(i));
            view.setOnClickListener(v -> toggle(position, v));
            addView(view);
        }
    }

    private void toggle(int position, View view) {
        if (selected.remove(position)) {
            view.setSelected(false);
        } else {
            selected.add(position);
            view.setSelected(true);
            adapter.onSelected(position, view);
        }
    }

    /** Positions of the selected tags, ascending. */
    public Set<Integer> getSelectedList() {
        return new TreeSet<>(selected);
    }
}
