/*
 * Indexes position-aware items in a sparse 3D grid of cubic cells of side cellSize and answers
 * radius queries. Two maps are kept in step: each occupied cell's item set, and each item's
 * recorded cell. An item's position is read only on insert, update and search, so after an item
 * moves the caller must call update, or the item stays filed under its old cell. A search picks
 * the cells that overlap the query cube and then keeps items whose squared distance is within
 * range. The class does no locking.
 */
package com.torriza.gamebox.grid;

import com.torriza.gamebox.entity.PositionAware;
import com.torriza.gamebox.math.Vec3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

public class UniformGrid<T extends PositionAware> {
    @Getter
    private final float cellSize;
    /**
     * Holds only occupied cells, because removeFromCell drops a set once it empties; getCellCount
     * therefore reports occupied cells.
     */
    private final Map<CellKey, Set<T>> itemsByCell;
    /**
     * Keyed by the items' own equals and hashCode, which must not change while an item is stored.
     */
    private final Map<T, CellKey> cellByItem;

    public UniformGrid(float cellSize) {
        if (cellSize <= 0) {
            throw new IllegalArgumentException("cellSize must > 0");
        }
        this.cellSize = cellSize;
        this.itemsByCell = new HashMap<>();
        this.cellByItem = new HashMap<>();
    }

    public boolean insert(T item) {
        // An item already present stays where it is and false is returned; its current position is
        // not read again here.
        if (cellByItem.containsKey(item)) {
            return false;
        }
        addToCell(item, cellOf(item.getPosition()));
        return true;
    }

    public boolean remove(T item) {
        CellKey cell = cellByItem.remove(item);
        if (cell == null) {
            return false;
        }
        removeFromCell(item, cell);
        return true;
    }

    public boolean update(T item) {
        CellKey oldCell = cellByItem.get(item);
        if (oldCell == null) {
            return false;
        }
        CellKey newCell = cellOf(item.getPosition());
        // The maps are touched only when the cell changes, so a move within one cell costs one
        // lookup.
        if (!newCell.equals(oldCell)) {
            removeFromCell(item, oldCell);
            addToCell(item, newCell);
        }
        return true;
    }

    public List<T> search(T item, float range) {
        return search(item.getPosition(), range);
    }

    public List<T> search(Vec3 center, float range) {
        List<T> matches = new ArrayList<>();
        search(center, range, matches);
        return matches;
    }

    public void search(Vec3 center, float range, List<T> matches) {
        // A negative range adds nothing, and range 0 matches only items exactly at center. Matches
        // are appended to the list, and their order follows hash-map iteration.
        if (range < 0) {
            return;
        }
        // Example: with cellSize 10, center x 25 and range 7, floor(1.8)=1 and floor(3.2)=3, so
        // cells 1 to 3 on the x axis.
        int minX = toCellIndex(center.x - range);
        int maxX = toCellIndex(center.x + range);
        int minY = toCellIndex(center.y - range);
        int maxY = toCellIndex(center.y + range);
        int minZ = toCellIndex(center.z - range);
        int maxZ = toCellIndex(center.z + range);

        float rangeSquare = range * range;
        // Computed in double so large ranges overflow neither int nor long. For example, 2000
        // cells per axis is 8e9 cells.
        double cellsInRange = ((double) maxX - minX + 1)
            * ((double) maxY - minY + 1)
            * ((double) maxZ - minZ + 1);
        // when the range spans more cells than are occupied, scan the occupied cells instead
        if (cellsInRange > itemsByCell.size()) {
            for (Map.Entry<CellKey, Set<T>> entry : itemsByCell.entrySet()) {
                CellKey cell = entry.getKey();
                if (cell.x >= minX && cell.x <= maxX
                    && cell.y >= minY && cell.y <= maxY
                    && cell.z >= minZ && cell.z <= maxZ) {
                    addMatches(entry.getValue(), center, rangeSquare, matches);
                }
            }
            return;
        }
        // Otherwise each cell of the box is probed directly, allocating one CellKey per probe.
        for (int x = minX; x <= maxX; ++x) {
            for (int y = minY; y <= maxY; ++y) {
                for (int z = minZ; z <= maxZ; ++z) {
                    Set<T> items = itemsByCell.get(new CellKey(x, y, z));
                    if (items != null) {
                        addMatches(items, center, rangeSquare, matches);
                    }
                }
            }
        }
    }

    public boolean contains(T item) {
        return cellByItem.containsKey(item);
    }

    public int size() {
        return cellByItem.size();
    }

    public int getCellCount() {
        return itemsByCell.size();
    }

    public boolean isItemRemainingAtSameCell(T item, Vec3 newPosition) {
        // Returns false when the item is absent; otherwise compares the item's recorded cell, not
        // its current position, with the cell of newPosition.
        CellKey cell = cellByItem.get(item);
        return cell != null && cell.equals(cellOf(newPosition));
    }

    private void addMatches(
        Set<T> items,
        Vec3 center,
        float rangeSquare,
        List<T> matches
    ) {
        for (T item : items) {
            // The cell box covers a cube around center, so this exact test drops items in its
            // corners.
            if (center.distanceSquare(item.getPosition()) <= rangeSquare) {
                matches.add(item);
            }
        }
    }

    private void addToCell(T item, CellKey cell) {
        cellByItem.put(item, cell);
        itemsByCell.computeIfAbsent(cell, k -> new HashSet<>()).add(item);
    }

    private void removeFromCell(T item, CellKey cell) {
        Set<T> items = itemsByCell.get(cell);
        if (items == null) {
            return;
        }
        items.remove(item);
        // Dropping empty sets keeps itemsByCell's size equal to the occupied-cell count that
        // search compares against.
        if (items.isEmpty()) {
            itemsByCell.remove(cell);
        }
    }

    private CellKey cellOf(Vec3 position) {
        return new CellKey(
            toCellIndex(position.x),
            toCellIndex(position.y),
            toCellIndex(position.z)
        );
    }

    private int toCellIndex(float value) {
        // Flooring rather than truncating puts negative coordinates in the cell below: with
        // cellSize 1, -0.5 maps to -1, not 0. A result outside int range is clamped to
        // Integer.MIN_VALUE or Integer.MAX_VALUE by the cast.
        return (int) Math.floor(value / cellSize);
    }

    @Override
    public String toString() {
        return "{"
            + "cellSize=" + cellSize
            + ", cellCount=" + itemsByCell.size()
            + ", itemCount=" + cellByItem.size()
            + '}';
    }

    /**
     * Value key for cell indices; equals and hashCode use all three indices, so equal coordinates
     * share one map entry.
     */
    private static final class CellKey {
        private final int x;
        private final int y;
        private final int z;

        private CellKey(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof CellKey)) {
                return false;
            }
            CellKey other = (CellKey) obj;
            return x == other.x
                && y == other.y
                && z == other.z;
        }

        @Override
        public int hashCode() {
            // Gives the same result as Arrays.hashCode(new int[] {x, y, z}).
            int result = 31 + x;
            result = 31 * result + y;
            return 31 * result + z;
        }
    }
}
