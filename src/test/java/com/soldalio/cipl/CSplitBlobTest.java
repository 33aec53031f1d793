/*
 * Checks that CSplitBlob cuts its text into rows at each newline and into fields at char 26, and
 * that reads past the last row or field give null or zero instead of failing.
 */
package com.soldalio.cipl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CSplitBlobTest {
    @Test
    public void splitsRowsOnNewlineAndFieldsOnTheEscape() {
        // Row 0 has two separators and so three fields, the last one empty; the tab in row 1 is
        // not a separator, so "c\tx" stays one field.
        CSplitBlob blob = new CSplitBlob("a\u001ab\u001a\nc\tx\n");
        // The trailing newline ends row 1 without opening a third, empty row.
        assertEquals(2, blob.getNumberRows());
        assertEquals(3, blob.getNumberCols(0));
        assertEquals("", blob.getItem(0, 2));
        assertEquals("c\tx", blob.getItem(1, 0));
        assertEquals("a\u001ab\u001a", blob.getRow(0));
        assertNull(blob.getItem(1, 1));
        assertNull(blob.getItem(2, 0));
        assertNull(blob.getRow(2));
        assertEquals(0, blob.getNumberCols(2));
    }

    @Test
    public void emptyOrNullBlobHasNoRows() {
        // An empty string with the separator given and a null blob both give zero rows.
        assertEquals(0, new CSplitBlob("", (char) 26).getNumberRows());
        assertEquals(0, new CSplitBlob(null).getNumberRows());
        assertNull(new CSplitBlob(null).getItem(0, 0));
    }
}
