/*
 * Robolectric tests of SeparatedListAdapter, which lays out titled sections as one list: each
 * header is followed by the items of its inner adapter. The tests check position mapping, hiding
 * and showing sections, and view types. Each test starts from the same two sections: A with 2
 * items and B with 3.
 */
package com.ixmevik.miscandroid;

import static org.junit.Assert.*;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SeparatedListAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Positions run 0 "A", 1 a1, 2 a2, 3 "B", 4 b1, 5 b2, 6 b3.
     */
    private SeparatedListAdapter adapter() {
        SeparatedListAdapter adapter = new SeparatedListAdapter(context,
                android.R.layout.simple_list_item_1, android.R.id.text1);
        adapter.addSection("A", new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,
                new String[] {"a1", "a2"}));
        adapter.addSection("B", new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,
                new String[] {"b1", "b2", "b3"}));
        return adapter;
    }

    private String text(SeparatedListAdapter adapter, int position) {
        return ((TextView) adapter.getView(position, null, null)).getText().toString();
    }

    @Test
    public void sectionsFollowTheirHeaders() {
        SeparatedListAdapter adapter = adapter();
        // Two headers plus five items make 7. A position past the end gives a null item.
        assertEquals(7, adapter.getCount());
        assertEquals("A", adapter.getItem(0));
        assertEquals("a2", adapter.getItem(2));
        assertEquals("B", adapter.getItem(3));
        assertEquals("b3", adapter.getItem(6));
        assertNull(adapter.getItem(7));
        assertEquals("B", text(adapter, 3));
        assertEquals("b1", text(adapter, 4));
        assertEquals(1, adapter.convertPositionToInnerAdapter(3));
        // Position 6, b3, is index 2 inside B, and position 7 lies past the end and gives -1.
        assertEquals(2, adapter.convertPositionToInnerAdapter(6));
        assertEquals(-1, adapter.convertPositionToInnerAdapter(7));
        // Position 5, b2, belongs to the second adapter, B.
        assertSame(adapter.getAdapters().get(1), adapter.getAdapterForItem(5));
    }

    @Test
    public void hiddenSectionsLeaveAndComeBackInPlace() {
        SeparatedListAdapter adapter = adapter();
        // Hiding A removes its header and both items, leaving 4 rows with B's header at 0.
        adapter.hideSection("A");
        assertTrue(adapter.isSectionHidden("A"));
        assertEquals(4, adapter.getCount());
        assertEquals("B", text(adapter, 0));
        assertEquals("b1", adapter.getItem(1));
        // Showing A again puts it back before B, not at the end.
        adapter.showSection("A");
        assertFalse(adapter.isSectionHidden("A"));
        assertEquals(7, adapter.getCount());
        assertEquals("A", text(adapter, 0));
        assertEquals("A", adapter.getItem(0));
        assertEquals("a1", adapter.getItem(1));
        assertEquals("b1", text(adapter, 4));
    }

    @Test
    public void headersAreOwnTypeAndNeverEnabled() {
        SeparatedListAdapter adapter = adapter();
        // Headers share type 0, and each section's items get their own type after it: A's are 1
        // and B's are 2.
        assertEquals(3, adapter.getViewTypeCount());
        assertEquals(0, adapter.getItemViewType(3));
        assertEquals(1, adapter.getItemViewType(1));
        assertEquals(2, adapter.getItemViewType(4));
        // Headers are never enabled, so areAllItemsEnabled is false even though item rows are
        // enabled.
        assertFalse(adapter.isEnabled(0));
        assertTrue(adapter.isEnabled(5));
        assertFalse(adapter.areAllItemsEnabled());
        assertFalse(adapter.isEmpty());
        adapter.setHeadersOn(false);
        // With headers off, the header row is no longer rendered as the TextView header layout.
        assertFalse(adapter.getView(0, null, null) instanceof TextView);
    }
}
