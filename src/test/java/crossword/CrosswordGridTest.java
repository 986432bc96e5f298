/*
 * Builds small grids by hand to check how CrosswordGrid finds runs of editable cells and which
 * cell lies under a screen point.
 */
package crossword;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import crossword.CrosswordGrid.Cell;
import crossword.CrosswordGrid.CellType;

import org.junit.Test;

public class CrosswordGridTest {

    private static Cell cell(CellType type, int x, int y) {
        // Each cell is a 10-unit square at its grid position, so cell (1, 0) spans 10 to 20 across
        // and 0 to 10 down.
        return new Cell(type, x, y, x * 10, y * 10, x * 10 + 10, y * 10 + 10);
    }

    @Test
    public void aRunIsTheLineOfEditableCellsThroughTheCell() {
        Cell a = cell(CellType.EDITABLE, 0, 0), b = cell(CellType.EDITABLE, 1, 0);
        Cell wall = cell(CellType.NON_EDITABLE, 2, 0), c = cell(CellType.EDITABLE, 3, 0);
        Cell d = cell(CellType.EDITABLE, 0, 1);
        // The grid object is not kept, yet its cells answer run queries afterwards. A run stops at
        // the wall cell, and d's vertical run reaches up to a.
        new CrosswordGrid(100, 100, new Cell[][]{{a, b, wall, c}, {d, null, null, null}});

        assertArrayEquals(new Cell[]{a, b}, b.getHorizontalRun());
        assertArrayEquals(new Cell[]{c}, c.getHorizontalRun());
        assertArrayEquals(new Cell[]{a, d}, d.getVerticalRun());
    }

    @Test
    public void cellAtFindsTheCellUnderAScreenPointAndNothingOutside() {
        Cell a = cell(CellType.EDITABLE, 0, 0), b = cell(CellType.EDITABLE, 1, 0);
        CrosswordGrid grid = new CrosswordGrid(100, 100, new Cell[][]{{a, b}});
        // A screen of 50 on a grid of 100 halves the scale, so point (7, 2) is grid point (14, 4),
        // inside b's span of 10 to 20. Point (15, 2) is grid x 30, past the last cell, so cellAt
        // returns null.
        grid.applyScreenSize(50, 50);

        assertSame(b, grid.cellAt(7, 2));
        assertNull(grid.cellAt(15, 2));
    }
}
