/*
 * Models a crossword-style grid as an interactive object: a rectangle of optional cells, each
 * editable or not, whose unit-space bounds are scaled to screen coordinates by the owning grid.
 * Both constructors fill the cell array and link each cell to its four neighbours. Those links
 * drive run discovery, hit testing by point and the direction logic that decides where typing
 * continues. Runs of editable cells are built lazily and cached per cell, while the current
 * direction is one static value shared by every cell. Layout travels through the spec JSON, and
 * typed letters travel separately through the "cellsContent" file JSON that isValid reads back
 * into the cells.
 */
package crossword;

import java.util.zip.CRC32;

import app.interactive.InteractiveObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cells are stored row-major as cells[row][column]; a null entry is a hole with no cell, and
 * neighbour links across a hole are null.
 */
public class CrosswordGrid extends InteractiveObject {
    
    /**
     * Round-trips through parseGridType and formatGridType; an unknown name parses to INVALID, and
     * INVALID formats back as "INVALID".
     */
    public enum GridType {
        INVALID,
        GENERIC,
        SOLUTION_WORD,
        SUDOKU
    }
    
    public enum CellType {
        INVALID,
        NON_EDITABLE,
        EDITABLE
    }
    
    public enum Direction {
        HORIZONTAL,
        VERTICAL
    }
    
    /**
     * Maps the one-letter JSON codes "n" and "e"; any other string, including null, gives INVALID
     * rather than an exception.
     */
    public static CellType parseCellType(String type) {
        if ("n".equals(type)) {
            return CellType.NON_EDITABLE;
        } else if ("e".equals(type)) {
            return CellType.EDITABLE;
        }
        return CellType.INVALID;
    }

    /**
     * INVALID has no code and becomes the empty string, which parseCellType turns back into
     * INVALID, so the round trip keeps the type.
     */
    public static String formatCellType(CellType type) {
        switch (type) {
            case NON_EDITABLE:
                return "n";
            case EDITABLE:
                return "e";
        }
        return "";
    }
    
    /**
     * Matching is exact and case-sensitive, so "generic" parses to INVALID.
     */
    public static GridType parseGridType(String type) {
        if (type.equals("GENERIC")) {
            return GridType.GENERIC;
        } else if (type.equals("SOLUTION_WORD")) {
            return GridType.SOLUTION_WORD;
        } else if (type.equals("SUDOKU")) {
            return GridType.SUDOKU;
        } else {
            return GridType.INVALID;
        }
    }
    
    public static String formatGridType(GridType type) {
        switch (type) {
            case GENERIC:
                return "GENERIC";
            case SOLUTION_WORD:
                return "SOLUTION_WORD";
            case SUDOKU:
                return "SUDOKU";
        }
        return "INVALID";
    }

    /**
     * Returns the crossword cell containing the given point, or null.
     */
    public Cell cellAt(float screenX, float screenY) {
        // Scans rows top to bottom and returns the first cell whose scaled rectangle contains the
        // point, edges included, so a point on a shared border goes to the upper or left cell.
        for (int y=0; y<verticalCellCount; y++) {
            for (int x=0; x<horizontalCellCount; x++) {
                Cell cell = cells[y][x];
                if (cell != null) {
                    // The row lies more than a cell height away from the point: skip to the next row
                    if (screenY < cell.getTop() - cell.getHeight() || screenY > cell.getBottom() + cell.getHeight()) {
                        // Leaves only the current row; the outer loop still visits every later
                        // row, so the test is repeated for each row.
                        break;
                    }

                    if (screenY >= cell.getTop() && screenY <= cell.getBottom()
                            && screenX >= cell.getLeft() && screenX <= cell.getRight()) {
                        return cell;
                    }
                }
            }
        }

        return null;
    }
    
    /**
     * The neighbour links and board reference are set by the owning CrosswordGrid constructor, not
     * by Cell itself, so a cell needs a grid before its screen-coordinate getters or run methods
     * are used.
     */
    public static class Cell {
        /**
         * Static, so it is one value for all cells of all grids: setDirection, resolveDirection or
         * inferDirection on any cell changes what getRun returns on every other cell.
         */
        protected static Direction direction;

        /**
         * Bounds in unit space; the screen getters multiply them by the board's scale factors.
         */
        protected int unitLeft, unitTop, unitRight, unitBottom;
        protected CellType type;
        protected int column;
        protected int row;
        protected Cell upCell;
        protected Cell downCell;
        protected Cell leftCell;
        protected Cell rightCell;
        
        protected String content;
        protected CrosswordGrid board;

        /**
         * Lazily built run arrays; cells of the same run may end up holding the same array
         * instance, and nothing shown clears them, so they reflect the cell types and links at
         * first use.
         */
        protected Cell[] verticalRunCache;
        protected Cell[] horizontalRunCache;

        public CrosswordGrid getBoard() {
            return board;
        }

        public Cell getUpCell() {
            return upCell;
        }

        public Cell getDownCell() {
            return downCell;
        }

        /**
         * Each is*Editable check tests for null before the type, so callers can follow it with
         * getXxxCell().isFilled() without a null check.
         */
        public boolean isDownEditable() {
            return downCell != null && downCell.type == CellType.EDITABLE;
        }

        public Cell getLeftCell() {
            return leftCell;
        }

        public boolean isLeftEditable() {
            return leftCell != null && leftCell.type == CellType.EDITABLE;
        }

        public Cell getRightCell() {
            return rightCell;
        }

        public boolean isRightEditable() {
            return rightCell != null && rightCell.type == CellType.EDITABLE;
        }

        public boolean isUpEditable() {
            return upCell != null && upCell.type == CellType.EDITABLE;
        }

        /**
         * Returns null while the shared direction is null, which inferDirection can leave behind,
         * and indexInRun then gives -1.
         */
        public Cell[] getRun() {
            if (direction == Direction.HORIZONTAL) {
                return getHorizontalRun();
            } else if (direction == Direction.VERTICAL) {
                return getVerticalRun();
            } else {
                return null;
            }
        }

        public Direction getDirection() {
            return direction;
        }

        /**
         * Builds the run from the leftmost cell reached by walking left across editable cells to
         * the last editable cell on the right. The starting cell is always included even if it is
         * not editable itself. Example: in a row of three editable cells, calling on the middle
         * one walks left once, then right twice, and caches a three-cell array.
         */
        public Cell[] getHorizontalRun() {
            if (horizontalRunCache != null) return horizontalRunCache;

            // Search for beginning of run
            Cell cell = this;
            while (cell.getLeftCell() != null && cell.getLeftCell().getType() == CellType.EDITABLE) {
                cell = cell.getLeftCell();

                // Reusing a neighbour's cache stops the walk early. In the three-cell example, a
                // later call on the first cell meets the middle cell's cache after one step right
                // and adopts that array.
                if (cell.horizontalRunCache != null) {
                    return horizontalRunCache = cell.horizontalRunCache;
                }
            }

            // Search for end of run, and create structure
            Cell afterRun = cell;
            int runSize = 1;
            // Each step right adds one cell to runSize, so the count ends as the number of cells
            // from the run start to its last editable cell.
            while (afterRun.getRightCell() != null && afterRun.getRightCell().getType() == CellType.EDITABLE) {
                afterRun = afterRun.getRightCell();
                runSize++;

                if (afterRun.horizontalRunCache != null) {
                    return horizontalRunCache = afterRun.horizontalRunCache;
                }
            }

            // Only this cell stores the new array; the other cells in the run pick it up when they
            // walk into this cell.
            horizontalRunCache = new Cell[runSize];

            // Fill structure
            for (int i=0; i<horizontalRunCache.length; i++) {
                // Re-walks right from the run start through the same links counted above, so
                // exactly runSize cells are copied.
                horizontalRunCache[i] = cell;
                cell = cell.getRightCell();
            }

            return horizontalRunCache;
        }

        /**
         * Reads "t" for the type, optional "c" for the content and "b" as [left, top, right,
         * bottom] in unit space; a missing "t" or "b" throws JSONException.
         */
        public Cell(JSONObject object, int xx, int yy) throws JSONException {
            type = parseCellType(object.getString("t"));
            column = xx;
            row = yy;
            // An absent "c" leaves content null, which isBlank treats as an empty cell.
            content = object.optString("c", null);

            JSONArray bounds = object.getJSONArray("b");
            unitLeft = bounds.getInt(0);
            unitTop = bounds.getInt(1);
            unitRight = bounds.getInt(2);
            unitBottom = bounds.getInt(3);
        }

        /**
         * Leaves board and the neighbour links unset; the grid constructor taking a cell array
         * fills them in.
         */
        public Cell(CellType type, int column, int row, int unitLeft, int unitTop, int unitRight, int unitBottom) {
            this.type = type;
            this.column = column;
            this.row = row;
            this.unitLeft = unitLeft;
            this.unitTop = unitTop;
            this.unitRight = unitRight;
            this.unitBottom = unitBottom;
        }

        /**
         * Looks up the given cell in the run for the current shared direction, giving -1 when it
         * is absent or no direction is set.
         */
        public int indexInRun(Cell cell) {
            Cell[] run = getRun();
            return indexOf(cell, run);
        }

        /**
         * Compares by identity, not equals, which suits run arrays built from the shared linked
         * cell objects.
         */
        public int indexOf(Cell cell, Cell[] cells) {
            if (cells == null) return -1;

            for (int i=0; i<cells.length; i++) {
                if (cells[i] == cell) return i;
            }

            return -1;
        }

        /**
         * Only null counts as blank; an empty string is treated as filled.
         */
        public boolean isBlank() {
            return content == null;
        }

        public boolean isFilled() {
            return content != null;
        }

        /**
         * Mirrors getHorizontalRun using the up and down links, so a vertical run is a column
         * segment of editable cells that always contains this cell.
         */
        public Cell[] getVerticalRun() {
            if (verticalRunCache != null) return verticalRunCache;

            // Search for beginning of run
            Cell cell = this;
            while (cell.getUpCell() != null && cell.getUpCell().getType() == CellType.EDITABLE) {
                cell = cell.getUpCell();

                if (cell.verticalRunCache != null) {
                    return verticalRunCache = cell.verticalRunCache;
                }
            }

            // Search for end of run, and create array
            Cell afterRun = cell;
            int runSize = 1;
            while (afterRun.getDownCell() != null && afterRun.getDownCell().getType() == CellType.EDITABLE) {
                afterRun = afterRun.getDownCell();
                runSize++;

                if (afterRun.verticalRunCache != null) {
                    return verticalRunCache = afterRun.verticalRunCache;
                }
            }

            verticalRunCache = new Cell[runSize];

            // Fill array
            for (int i=0; i<verticalRunCache.length; i++) {
                verticalRunCache[i] = cell;
                cell = cell.getDownCell();
            }

            return verticalRunCache;
        }

        public CellType getType() {
            return type;
        }

        public int getUnitTop() {
            return unitTop;
        }

        public int getUnitLeft() {
            return unitLeft;
        }

        public int getUnitRight() {
            return unitRight;
        }

        /**
         * Rounds the scaled value to the nearest pixel. For example, a scaleX of 1.5 and a
         * unitLeft of 7 give 10.5, which rounds to 11.
         */
        public int getLeft() {
            return (int) Math.round(board.scaleX * unitLeft);
        }

        public int getTop() {
            return (int) Math.round(board.scaleY * unitTop);
        }

        public int getRight() {
            return (int) Math.round(board.scaleX * unitRight);
        }

        /**
         * Addition binds tighter than the shift, so this is (left + right) / 2 rounded down. For
         * example, 10 and 21 give 15.
         */
        public int getCenterX() {
            return getLeft() + getRight() >> 1;
        }

        public int getCenterY() {
            return getTop() + getBottom() >> 1;
        }

        public int getUnitBottom() {
            return unitBottom;
        }

        public int getBottom() {
            return (int) Math.round(board.scaleY * unitBottom);
        }

        public int getWidth() {
            return getRight() - getLeft();
        }

        public int getHeight() {
            return getBottom() - getTop();
        }

        public String getContent() {
            return content;
        }

        public int getColumn() {
            return column;
        }

        public int getRow() {
            return row;
        }

        /**
         * Writes the static field, so the direction applies to the whole application and not just
         * this cell.
         */
        public void setDirection(Direction direction) {
            this.direction = direction;
        }

        /**
         * Determines the direction of the run this cell belongs to from its neighbours.
         */
        public Direction resolveDirection() {
            // Tries each rule in order and takes the first one that matches. The rules cover, in
            // turn, long runs at a grid edge, the patterns of filled and blank editable
            // neighbours, position on the top row or first column, run starts, and finally a
            // default. Every branch assigns the shared direction, so the method never returns
            // null.
            Cell[] hRun;
            Cell[] vRun;

            hRun = getHorizontalRun();
            vRun = getVerticalRun();

            // The cell is in a run of at most two cells across but more than two down, and it sits
            // in the top or bottom row. For example, hRun of length 1, vRun of length 5 and row 0
            // choose VERTICAL.
            if (hRun.length <= 2 && vRun.length > 2 && (getRow() == 0 || getRow() == getBoard().verticalCellCount-1)) {
                direction = Direction.VERTICAL;
            } else if (hRun.length > 2 && vRun.length <= 2 && (vRun[0].getColumn() == 0 || vRun[vRun.length-1].getColumn() == getBoard().horizontalCellCount-1)) {
                direction = Direction.HORIZONTAL;

            } else if (!isRightEditable() && isLeftEditable() && getLeftCell().isFilled() && isDownEditable() && getDownCell().isFilled()) {
                // The horizontal run ends here with a filled cell to the left, and the cell below
                // is also filled, so entry continues the horizontal word.
                direction = Direction.HORIZONTAL;

            } else if (isDownEditable() && getDownCell().isBlank() && isUpEditable() && getUpCell().isFilled() && isRightEditable() && getRightCell().isFilled()) {
                // The filled cells above and to the right with a blank cell below point to a
                // vertical word being typed downwards.
                direction = Direction.VERTICAL;
            } else if (isDownEditable() && getDownCell().isBlank() && isUpEditable() && getUpCell().isBlank() && isLeftEditable() && getLeftCell().isFilled() && isRightEditable()) {
                direction = Direction.HORIZONTAL;
            } else if (isRightEditable() && getRightCell().isBlank() && isLeftEditable() && getLeftCell().isBlank() && isUpEditable() && getUpCell().isFilled() && isDownEditable()) {
                direction = Direction.VERTICAL;
            } else if (isDownEditable() && getDownCell().isFilled() && isUpEditable() && isLeftEditable() && getLeftCell().isFilled() && isRightEditable()) {
                direction = Direction.HORIZONTAL;
            } else if (isRightEditable() && getRightCell().isBlank() && !isLeftEditable() && isUpEditable() && getUpCell().isFilled() && isDownEditable()) {
                direction = Direction.VERTICAL;
            } else if (getRow() == 0 && getColumn() == 0 && isRightEditable()) {
                // The top-left corner prefers the across word whenever the cell to its right is
                // editable.
                direction = Direction.HORIZONTAL;
            } else if (getRow() == 0 && isDownEditable()) {
                direction = Direction.VERTICAL;
            } else if (getColumn() == 0 && isRightEditable()) {
                direction = Direction.HORIZONTAL;
            } else if (!isLeftEditable() && isRightEditable()) {
                // From here on the fill state is no longer checked. A cell with an editable cell
                // on one side and none on the opposite side is treated as a run start or end, and
                // across is tried before down.
                direction = Direction.HORIZONTAL;
            } else if (!isUpEditable() && isDownEditable()) {
                direction = Direction.VERTICAL;
            } else if (!isDownEditable() && isRightEditable()) {
                direction = Direction.HORIZONTAL;
            } else if (!isRightEditable() && isDownEditable()) {
                direction = Direction.VERTICAL;
            } else if (!isRightEditable() && !isDownEditable() && isLeftEditable() && !isUpEditable()) {
                direction = Direction.HORIZONTAL;
            } else if (!isRightEditable() && !isDownEditable() && !isLeftEditable() && isUpEditable()) {
                direction = Direction.VERTICAL;
            } else if (!isRightEditable() && !isDownEditable() && isUpEditable() && getUpCell().isBlank() && isLeftEditable() && getLeftCell().isFilled()) {
                direction = Direction.HORIZONTAL;
            } else if (!isRightEditable() && !isDownEditable() && isUpEditable() && getUpCell().isFilled() && isLeftEditable() && getLeftCell().isBlank()) {
                direction = Direction.VERTICAL;
            } else if (!isRightEditable() && !isDownEditable() && isUpEditable() && getUpCell().isFilled() && isLeftEditable() && getLeftCell().isFilled()) {
                // Both runs end here, we choose the horizontal run
                direction = Direction.HORIZONTAL;
            } else if (isRightEditable()) {
                // The last choices fall back to any open neighbour, right before down, and end on
                // HORIZONTAL when the cell has no editable right or down neighbour.
                direction = Direction.HORIZONTAL;
            } else if (isDownEditable()) {
                direction = Direction.VERTICAL;
            } else {
                direction = Direction.HORIZONTAL;
            }
            return direction;
        }

        /**
         * Calculate the direction of the run.
         */
        public Direction inferDirection() {
            // Unlike resolveDirection, this looks only along the runs and at which cells before
            // this one are filled, and it stores and returns null when that is not enough to
            // decide.
            Cell[] hRun;
            Cell[] vRun;

            hRun = getHorizontalRun();
            vRun = getVerticalRun();

            // Both indexes are at least 0, because each run always contains its starting cell.
            int hIndex = indexOf(this, hRun);
            int vIndex = indexOf(this, vRun);

            // Taking the last array element is safe, since a run always holds at least this cell.
            if (hRun[hRun.length-1] == this && isLeftEditable() && getLeftCell().isFilled()) {
                // Reached end of an Horizontal run
                return direction = Direction.HORIZONTAL;
            } else if (vRun[vRun.length-1] == this && isUpEditable() && getUpCell().isFilled()) {
                // Reached end of a vertical run
                return direction = Direction.VERTICAL;
            } else if ((hIndex > 0 && hRun[hIndex-1].isFilled()) && (vIndex == 0 || vRun[vIndex-1].isBlank())) {
                // Not the first character in an horizontal run
                return direction = Direction.HORIZONTAL;
            } else if (vIndex > 0 && vRun[vIndex-1].isFilled()) {
                // A filled cell above combined with a filled cell to the left is ambiguous; the
                // horizontal case was already rejected only because the vertical predecessor was
                // also filled.
                if (hIndex != 0) {
                    if (hRun[hIndex-1].isBlank()) {
                        // Not the first character in a vertical run
                        return direction = Direction.VERTICAL;
                    } else {
                        // Undetermined
                        return direction = null;
                    }
                } else {
                    // hIndex is 0 here, so the cell starts its horizontal run and only the
                    // vertical word can be in progress.
                    return direction = Direction.VERTICAL;
                }
            } else {
                // Undetermined
                return direction = null;
            }
        }

        /**
         * Writes the same keys the JSON constructor reads, so a cell survives a round trip except
         * for its position and links, which come from its place in the grid.
         */
        public JSONObject toJson() {
            try {
                JSONObject object = new JSONObject();
                object.put("t", formatCellType(type));

                // A blank cell gets no "c" key, which reads back as null content.
                if (content != null) object.put("c", content);

                JSONArray bounds = new JSONArray();
                bounds.put(unitLeft);
                bounds.put(unitTop);
                bounds.put(unitRight);
                bounds.put(unitBottom);
                object.put("b", bounds);

                return object;
            } catch (Throwable e) {}

            // Any failure while building the object gives null instead of an exception.
            return null;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }

    /**
     * Column count; every row of cells has this length.
     */
    protected int horizontalCellCount;
    protected int verticalCellCount;
    protected Cell[][] cells;

    /**
     * Taken from the spec's "type" on load, or derived from the row count when built from a cell
     * array.
     */
    protected GridType gridType;

    /**
     * The counts must match the JSON: fewer rows or columns in "cells" than declared make
     * getJSONArray or getJSONObject throw, while extra entries are ignored.
     */
    public CrosswordGrid(JSONObject json) throws JSONException {
        super(json);

        JSONObject spec = readSpecData(json);
        gridType = parseGridType(spec.getString("type"));
        verticalCellCount = spec.getInt("verticalCellsCount");
        horizontalCellCount = spec.getInt("horizontalCellsCount");
        JSONArray cellRows = spec.getJSONArray("cells");

        cells = new Cell[verticalCellCount][horizontalCellCount];
        for (int y=0; y<verticalCellCount; y++) {
            JSONArray row = cellRows.getJSONArray(y);
            for (int x=0; x<horizontalCellCount; x++) {
                JSONObject cellJson = row.getJSONObject(x);
                // An empty JSON object stands for a hole and leaves a null slot, matching the
                // empty object getSpecData writes for null cells.
                if (cellJson.length() > 0) {
                    Cell cell = new Cell(cellJson, x, y);
                    cell.board = this;
                    cells[y][x] = cell;
                }
            }
        }

        // Linking must follow the full fill loop, because a cell's right and down neighbours do
        // not exist until later iterations.
        linkCells();
    }

    /**
     * Sets only the links that stay inside the grid; links at the borders and next to holes remain
     * null.
     */
    private void linkCells() {
        for (int y=0; y<verticalCellCount; y++) {
            for (int x=0; x<horizontalCellCount; x++) {
                Cell me = cells[y][x];
                if (me != null) {
                    if (y > 0) me.upCell = cells[y-1][x];
                    if (y < verticalCellCount-1) me.downCell = cells[y+1][x];
                    if (x > 0) me.leftCell = cells[y][x-1];
                    if (x < horizontalCellCount-1) me.rightCell = cells[y][x+1];
                }
            }
        }
    }

    public Cell[][] getCells() {
        return cells;
    }

    public GridType getGridType() {
        return gridType;
    }

    @Override
    protected JSONObject getSpecData() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("type", gridType);
        object.put("horizontalCellsCount", horizontalCellCount);
        object.put("verticalCellsCount", verticalCellCount);

        JSONArray cellRows = new JSONArray();

        // Each row becomes one array of per-cell objects, in the same row-major layout the JSON
        // constructor reads.
        for (int y=0; y<cells.length; y++) {
            JSONArray cellRow = new JSONArray();
            for (int x=0; x<cells[y].length; x++) {
                Cell cell = cells[y][x];
                if (cell == null) {
                    cellRow.put(new JSONObject());
                } else {
                    cellRow.put(cell.toJson());
                }
            }
            cellRows.put(cellRow);
        }

        object.put("cells", cellRows);

        return object;
    }

    @Override
    public String computeKey() {
        // Shifting the bounds right by 5 divides them by 32. For example, lefts of 100 and 127
        // both become 3, so small shifts in position map to the same key.
        StringBuilder builder = new StringBuilder("io")
            .append('_').append(InteractiveObject.typeToString(getType()))
            .append('_').append(horizontalCellCount)
            .append('_').append(verticalCellCount)
                    .append('_').append(getLeft() >> 5)
                    .append('_').append(getTop() >> 5)
                    .append('_').append(getRight() >> 5)
                    .append('_').append(getBottom() >> 5);

        // Adds a checksum of which cells are editable, so grids with the same size and position
        // but a different shape get different keys.
        CRC32 crc = new CRC32();
        int c = 0;
        int b = 0;
        for (int y=0; y<cells.length; y++) {
            for (int x=0; x<cells[y].length; x++) {
                // Every eight cells the value of b is passed to CRC32.update(int), which uses only
                // its low byte, and the bit counter restarts.
                if (c == 8) {
                    crc.update(b);
                    c = 0;
                }
                Cell cell = cells[y][x];
                // Each cell sets the low bit when it is editable and then shifts b one place left;
                // holes and non-editable cells add a 0 bit.
                if (cell != null && cell.getType() == CellType.EDITABLE) {
                    b |= 1;
                }
                b <<= 1;
                c++;
            }
        }
        // Writes the last, partly full group; this runs for any grid with at least one cell.
        if (c > 0) {
            crc.update(b);
        }
        long hash = crc.getValue();
        builder.append('_').append(Long.toHexString(hash));

        return builder.toString();
    }

    @Override
    public boolean isValid(JSONObject content) {
        // A null content counts as valid and leaves the cells untouched.
        if (content == null) return true;

        try {
            // Besides validating, this copies each "c" value into the matching cell. If a row is
            // missing, the rows before it have already been updated when false is returned.
            JSONArray cells = content.getJSONArray("cellsContent");
            for (int y=0; y<this.cells.length; y++) {
                JSONArray row = cells.getJSONArray(y);
                for (int x=0; x<this.cells[y].length; x++) {
                    // Holes are skipped, so their slots in the content array are never read.
                    if (this.cells[y][x] != null) {
                        String txt = row.getJSONObject(x).optString("c", null);
                        this.cells[y][x].setContent(txt);
                    }
                }
            }
        } catch (Throwable e) {
            // Any parse failure, including too few rows or columns, makes the content invalid
            // instead of propagating.
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public JSONObject toFileJson() throws JSONException {
        // Holds only the typed letters, laid out row by row in the shape isValid reads back, with
        // no layout data.
        JSONObject json = new JSONObject();

        // The "ts" value is whole seconds since the epoch.
        long timestampInSeconds = System.currentTimeMillis() / 1000;

        // Timestamp
        json.put("ts", timestampInSeconds);

        JSONArray y = new JSONArray();

        for (int yi = 0; yi <this.cells.length; yi++) {
            JSONArray x = new JSONArray();

            for (int xi = 0; xi <this.cells[yi].length; xi++) {
                Cell cell = this.cells[yi][xi];

                JSONObject cellJson = new JSONObject();

                // Holes and blank cells both become an empty object, so they cannot be told apart
                // in this file format.
                String txt = cell == null ? null : cell.getContent();
                if (txt != null) {
                    cellJson.put("c", txt);
                }

                x.put(cellJson);
            }
            y.put(x);
        }

        json.put("cellsContent", y);

        return json;
    }

    /**
     * Needs at least one row, because the column count comes from cells[0]. A single row is taken
     * to be a solution-word strip, and any taller grid is GENERIC.
     */
    public CrosswordGrid(int width, int height, Cell[][] cells) {
        super(ObjectType.CROSSWORD);

        // Every row is assumed to be as long as the first row, since the linking below indexes
        // neighbouring rows with the same x.
        horizontalCellCount = cells[0].length;
        verticalCellCount = cells.length;
        if (verticalCellCount == 1) {
            gridType = GridType.SOLUTION_WORD;
        } else {
            gridType = GridType.GENERIC;
        }

        this.cells = cells;

        // The bounds start inverted, with left and top at the page size and right and bottom at 0,
        // so the loop shrinks them to the smallest box around all cells. For example, cells
        // spanning units 40 to 90 give left 40 and right 90.
        int left = width;
        int top = height;
        int right = 0;
        int bottom = 0;

        for (int y=0; y<cells.length; y++) {
            for (int x=0; x<cells[y].length; x++) {

                Cell potential = cells[y][x];
                if (potential != null) {
                    potential.board = this;
                    if (potential.getUnitLeft() < left) left = potential.getUnitLeft();
                    if (potential.getUnitTop() < top) top = potential.getUnitTop();
                    if (potential.getUnitRight() > right) right = potential.getUnitRight();
                    if (potential.getUnitBottom() > bottom) bottom = potential.getUnitBottom();

                    // Link neighbouring cells, if any
                    if (y > 0) potential.upCell = this.cells[y-1][x];
                    if (y < verticalCellCount-1) potential.downCell = this.cells[y+1][x];
                    if (x > 0) potential.leftCell = this.cells[y][x-1];
                    if (x < horizontalCellCount-1) potential.rightCell = this.cells[y][x+1];

                }
            }
        }

        // The unit-space box and page size go to the base class; with no cells at all, left and
        // top stay at width and height, past right and bottom.
        setPageAndBounds(width, height, left, top, right, bottom);
    }
}
