import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProductListTest {
    // loadProducts(7) on list (else a new kind-37 list) with names as its template's item 0 for the
    // call; gives int 4 (the value kept) and the name counts of MG_PRODUCTS and of the list.
    private static String load(String names, Entity list) {
        if (list == null) {
            list = new Entity(37);
            ArrayUtil.buildChildren(list);
        }
        Object[] items = (Object[]) ((Entity) ((Entity) list.slots[4]).slots[1]).slots[4];
        Object shipped = items[0];
        items[0] = Support.text(names);
        try {
            ArrayUtil.loadProducts(7, list);
        } finally {
            // Put back even when the load throws, so later loads see the item as shipped.
            items[0] = shipped;
            // This drops the list's children, so a list loaded again needs buildChildren first.
            GameCore.destroyRecursive((Entity) list.slots[4]);
        }
        return GameCore.getIntAt(4, list) + " " + GameCore.getIntAt(2, list) + " " + GameCore.getIntAt(3, list);
    }

    @Test
    public void withoutMgProductsTheValueIsDropped() {
        Host.midlet();
        ArrayUtil.acquireLock();
        try {
            assertEquals("0 0 2", load("alpha,beta", null));
        } finally {
            BitWriter.releaseLock();
        }
    }

    @Test
    public void aNameInBothListsKeepsTheValueAndTheNamesAreReadOnce() {
        Host.midlet();
        AppProperties props = AppProperties.install();
        ArrayUtil.acquireLock();
        try {
            props.put("MG_PRODUCTS", "x,beta");
            Entity list = new Entity(37);
            ArrayUtil.buildChildren(list);
            assertEquals("7 2 2", load("alpha,beta", list));
            // Both name tables are cached in the list: a changed property is not read again.
            props.put("MG_PRODUCTS", "x");
            ArrayUtil.buildChildren(list);
            assertEquals("7 2 2", load("gamma", list));
            // A fresh list reads the property anew: "x" is one name and shares none with the two,
            // so the value is dropped.
            assertEquals("0 1 2", load("alpha,beta", null));
            // Adjacent, leading and trailing separators make no names.
            props.put("MG_PRODUCTS", "a,,beta,");
            assertEquals("7 2 2", load(",alpha,,beta", null));
            // An empty name string gives the list no names and drops the value.
            assertEquals("0 2 0", load("", null));
            props.put("MG_PRODUCTS", "");
            assertEquals("0 0 1", load("beta", null));
        } finally {
            BitWriter.releaseLock();
            props.restore();
        }
    }
}
