/*
 * Layout manager that arranges a container's components in a fixed grid. The first cell index,
 * bounded by rows, picks the horizontal position, and the second, bounded by columns, picks the
 * vertical one. Each call to layoutContainer or minimumLayoutSize first copies the components into
 * cells and then sizes every track by its largest preferred size. Every cell in a track therefore
 * gets the same width or height. Gaps are 2 pixels, and the preferred size equals the minimum.
 */
package net.raltaren.system;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

class EqualCellGridLayout implements LayoutManager {

    int columns, rows, horizontalGap, verticalGap, margin;
    Component[][] cells ;

    final ColorChooserDialog owner;

    public EqualCellGridLayout(ColorChooserDialog owner, int rows, int columns) {
        this.owner = owner ;
        // The defaults of 2 for columns and rows are overwritten by the arguments just below; only
        // the gaps and margin keep these values.
        this.columns = 2 ;
        this.rows = 2 ;
        this.horizontalGap = 2 ;
        this.verticalGap = 2 ;
        this.margin = 0 ;
        this.columns = columns;
        this.rows = rows;
        cells = new Component[rows][columns] ;
    }

    /** Lays out the specified container's components using this layout. */
    public void layoutContainer(Container container) {
        placeComponents(container);
        // colWidths is indexed by the first cell index and rowHeights by the second, which is why
        // their lengths look swapped.
        int[] rowHeights = new int[columns], colWidths = new int[rows] ;

        for(int j = 0; j < columns; j++) rowHeights[j] = rowHeight(j) ;
        for(int i = 0; i < rows; i++)    colWidths[i] = columnWidth(i) ;

        Insets insets = container.getInsets() ;
        boolean leftToRight = container.getComponentOrientation().isLeftToRight() ;
        int x2 = 0, y2 = 0 ;

        // Left to right, first index 0 starts at the left inset; otherwise tracks are placed from
        // the right edge leftward, so index 0 is rightmost. Vertical placement always starts at
        // the top inset.
        if(leftToRight) {
            x2 = insets.left ;

            for(int i = 0; i < rows; i++) {
                y2 = insets.top ;
                for(int j = 0; j < columns; j++) {
                    cells[i][j].setBounds(x2, y2, colWidths[i], rowHeights[j]) ;
                    y2 += rowHeights[j] + verticalGap ;
                }
                x2 += colWidths[i] + horizontalGap ;
            }
        }
        else {
            x2 = container.getWidth() - insets.right ;

            for(int i = 0; i < rows; i++) {
                y2 = insets.top ;
                x2 -= colWidths[i] ;
                for(int j = 0; j < columns; j++) {
                    cells[i][j].setBounds(x2, y2, colWidths[i], rowHeights[j]) ;
                    y2 += rowHeights[j] + verticalGap ;
                }
                x2 -= horizontalGap ;
            }
        }

    }

    /** Returns the minimum size needed to contain the children using this layout. */
    public Dimension minimumLayoutSize(Container container) {
        placeComponents(container);
        Insets insets = container.getInsets() ;

        int height = 0, width = 0 ;
        for(int j = 0; j < columns; j++) height += rowHeight(j) ;
        for(int i = 0; i < rows; i++)    width += columnWidth(i) ;

        // Gaps appear only between tracks. For example, widths 30 and 40 with rows = 2 and zero
        // insets give 30 + 40 + 2 = 72.
        height += insets.top + insets.bottom + verticalGap * (columns - 1) ;
        width += insets.right + insets.left + horizontalGap * (rows - 1) ;

        return new Dimension(width, height);
    }

    /** Returns the preferred size, which equals the minimum size. */
    public Dimension preferredLayoutSize(Container parent) {
        return minimumLayoutSize(parent) ;
    }

    /** Method does nothing, necessary by LayoutManager interface. */
    public void addLayoutComponent(String title, Component component)       { }

    /** Method does nothing, necessary by LayoutManager interface. */
    public void removeLayoutComponent(Component component)                 { }

    /**
     * Every cell is read during sizing, so the container is expected to hold exactly rows *
     * columns components; more overflow the second index.
     */
    private void placeComponents(Container container)
    {
        Component[] components = container.getComponents() ;

        for(int i = 0; i < components.length; i++)
        {
            int j = 0, k = 0 ;
            // Component i goes to cells[i % rows][i / rows]. With rows = 3, components 0 to 2 fill
            // the first vertical line left to right, and component 4 lands at [1][1].
            if(i != 0) { j = i % rows ; k = (i - j) / rows ; }
            cells[j][k] = components[i] ;
        }
    }

    private int columnWidth(int column) {
        // Starting at 1 keeps each track at least one pixel wide even when every preferred width
        // is 0; rowHeight does the same for heights.
        int maxWidth = 1 ;

        for(int j = 0; j < columns; j++) {
            int newWidth = cells[column][j].getPreferredSize().width;
            if(newWidth > maxWidth) maxWidth = newWidth ;
        }

        return maxWidth ;
    }

    private int rowHeight(int row) {
        int maxHeight = 1 ;

        for(int i = 0; i < rows; i++) {
            int newHeight = cells[i][row].getPreferredSize().height;
            if(newHeight > maxHeight) maxHeight = newHeight ;
        }

        return maxHeight ;
    }
}
