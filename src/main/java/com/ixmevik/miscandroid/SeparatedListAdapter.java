/*
 * Joins several adapters into one list, with a header row before each section's items, and lets
 * sections be hidden and shown again. Two pairs are kept. The complete headers and sections record
 * every section in the order first added. The display pair holds only the visible sections and
 * drives every position lookup. Each position method walks the visible sections in order, treating
 * a section's position 0 as its header and the next getCount() positions as its items, then
 * subtracts that size and moves on.
 */
package com.ixmevik.miscandroid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SeparatedListAdapter extends BaseAdapter {

	/**
	 * Header rows report this type; inner adapters' types are shifted up past it.
	 */
	private static final int TYPE_SECTION_HEADER = 0;
	/**
	 * Adapters whose items are the section names, kept parallel to the two section maps;
	 * displayHeaders position i labels the i-th visible section.
	 */
	private final HeadersAdapter completeHeaders;
    private final HeadersAdapter displayHeaders;
	private final Map<String,Adapter> completeSections = new LinkedHashMap<String,Adapter>();
    private final Map<String,Adapter> displaySections = new LinkedHashMap<String,Adapter>();
	
	public SeparatedListAdapter(Context context, int headersLayoutRes, int headersTextRes) {
		completeHeaders = new HeadersAdapter(context, headersLayoutRes, headersTextRes);
        displayHeaders = new HeadersAdapter(context, headersLayoutRes, headersTextRes);
	}

    public Map<String, Adapter> getCompleteSections() {
        return completeSections;
    }

    /**
     * Adding a name again replaces its adapter in both maps but appends a second header, so
     * headers and sections no longer pair one to one.
     */
    public void addSection(String section, Adapter adapter) {
		completeHeaders.add(section);
		completeSections.put(section, adapter);

        displayHeaders.add(section);
        displaySections.put(section, adapter);
	}

    /**
     * Returns the visible adapters in display order, in a new list each call.
     */
    public List<Adapter> getAdapters() {
        List<Adapter> ret = new ArrayList<>();
        for (String sect : displaySections.keySet()) {
            ret.add(displaySections.get(sect));
        }

        return ret;
    }

    public void showSection(String section) {
        // A name never added puts a null adapter here, but the rebuild below drops it, since only
        // names in completeHeaders are copied back.
        displaySections.put(section, completeSections.get(section));
        // Headers and sections are rebuilt in the order sections were first added, keeping only
        // visible ones, so each header stays above its own section.
        Map<String,Adapter> shown = new LinkedHashMap<String,Adapter>(displaySections);
        displaySections.clear();
        displayHeaders.clear();
        for (int i = 0; i < completeHeaders.getCount(); i++) {
            String sect = completeHeaders.getItem(i);
            if (shown.keySet().contains(sect)) {
                displayHeaders.add(sect);
                displaySections.put(sect, shown.get(sect));
            }
        }
    }

    /**
     * The remaining sections keep their order, so no rebuild is needed here.
     */
    public void hideSection(String section) {
        displayHeaders.remove(section);
        displaySections.remove(section);
    }

    public boolean isSectionHidden(String section) {
        return !displaySections.keySet().contains(section);
    }

	/**
	 * With section A of 2 items and B of 3, rows are 0 A header, 1-2 A items, 3 B header, 4-6 B
	 * items. Position 5 subtracts 3 for A, then returns B's item 1. A header row returns the
	 * section name, and a position past the end returns null.
	 */
	public Object getItem(int position) {
		for(Object section : displaySections.keySet()) {
			Adapter adapter = displaySections.get(section);
			int size = adapter.getCount() + 1;

			if (position == 0) return section;
			if (position < size) return adapter.getItem(position - 1);

			position -= size;
		}
		return null;
	}

    /**
     * Header rows return the shared displayHeaders adapter, not the section's own.
     */
    public Adapter getAdapterForItem(int position) {
        for(Object section : displaySections.keySet()) {
            Adapter adapter = displaySections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0) return displayHeaders;
            if (position < size) return adapter;

            position -= size;
        }
        return null;
    }

    /**
     * Returns the section index for a header row and the index inside the section's adapter for an
     * item row, so callers must know which kind of row it is; past the end gives -1.
     */
    public int convertPositionToInnerAdapter(int position) {
        int sectionnum = 0;
        for(Object section : displaySections.keySet()) {
            Adapter adapter = displaySections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0) return sectionnum;
            if (position < size) return position - 1;

            position -= size;
            sectionnum++;
        }
        return -1;
    }
	
	/**
	 * Each visible section counts its items plus one header, even when it has no items.
	 */
	public int getCount() {
		int total = 0;
		for(Adapter adapter : displaySections.values())
			total += adapter.getCount() + 1;
		return total;
	}

    /**
     * Only inner items count, so a list of headers alone is reported empty although getCount is
     * above zero.
     */
    public boolean isEmpty() {
        int count = 0;
        for(Adapter adapter : displaySections.values())
            count+= adapter.getCount();

        return count==0;
    }

    @Override
    public int getViewTypeCount() {
        // One type for all headers plus every visible adapter's own type count.
        int total = 1;
        for(Adapter adapter : displaySections.values()) {
            total += adapter.getViewTypeCount();
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        // Types are stacked: headers 0, A's types from 1, B's after A's. With A having 2 types,
        // B's type 0 maps to 1 + 2 + 0 = 3.
        int type = 1;
        for(Object section : displaySections.keySet()) {
            Adapter adapter = displaySections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0) return TYPE_SECTION_HEADER;
            if (position < size) return type + adapter.getItemViewType(position - 1);

            position -= size;
            type += adapter.getViewTypeCount();
        }
        return -1;
    }

    public boolean areAllItemsSelectable() {
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

	@Override
	public boolean isEnabled(int position) {
        // Header rows are never enabled; item rows defer to their inner adapter, which must be a
        // BaseAdapter for this cast.
        if (getItemViewType(position) != TYPE_SECTION_HEADER) {
            for (Object section : displaySections.keySet()) {
                Adapter adapter = displaySections.get(section);
                int size = adapter.getCount() + 1;

                if (position < size)
                    return ((BaseAdapter) adapter).isEnabled(position - 1);

                position -= size;
            }
            return true;
        } else
            return false;
	}
	
	/**
	 * The section index picks the header view, which relies on displayHeaders matching
	 * displaySections in order.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionnum = 0;
		for(Object section : displaySections.keySet()) {
			Adapter adapter = displaySections.get(section);
			int size = adapter.getCount() + 1;

			if (position == 0) return displayHeaders.getView(sectionnum, convertView, parent);
			if (position < size) return adapter.getView(position - 1, convertView, parent);

			position -= size;
			sectionnum++;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are the flat positions, so they shift whenever sections are hidden or shown.
		return position;
	}

    public void setHeadersOn(boolean set) {
        completeHeaders.setHeadersOn(set);
        displayHeaders.setHeadersOn(set);
    }

    /**
     * Header rows whose name is null or empty, and all header rows while headers are off, become
     * bare empty Views.
     */
    private class HeadersAdapter extends ArrayAdapter<String> {

        private boolean headersOn = true;
        public static final int VIEW_TYPE_VISIBLE = 0;
        public static final int VIEW_TYPE_INVISIBLE = 1;

        public HeadersAdapter(Context context, int resourceid, int textviewid) {
            super(context, resourceid, textviewid);
        }

        public void setHeadersOn(boolean set) {
            headersOn = set;
        }

        public boolean isHeadersOn() {
            return headersOn;
        }

        @Override
        public int getItemViewType(int position) {
            String val = getItem(position);
            // headersOn is switched on both header adapters together through the outer
            // setHeadersOn.
            return val != null && !val.equals("") && headersOn ? VIEW_TYPE_VISIBLE : VIEW_TYPE_INVISIBLE;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            switch (getItemViewType(position)) {
                case VIEW_TYPE_VISIBLE: return super.getView(position, null, parent); // Header views are never recycled
                case VIEW_TYPE_INVISIBLE: return new View(getContext());
            }
            return v;
        }
    }
}
