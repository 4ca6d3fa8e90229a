/*
 * Mutable holder of one page's layout settings: overall size, grid columns and rows, button sizes
 * with and without spacing, spacing, margins, name and a grouping flag, all read and written
 * through plain accessors. It does no validation and derives no values: each field keeps whatever
 * its setter last received. Numbers start at 0 and flags at false, while pageName starts as an
 * empty string, so getPageName returns a non-null value until setPageName is given null.
 */
package rils.apps.touchportal;

public class PageInfo {

    private int width;
    private int height;
    /**
     * Grid dimensions are stored as given; nothing here ties columns and rows to width and height
     * or rejects zero.
     */
    private int columns;
    private int rows;
    /**
     * The maximum button sizes are stored independently of the sizes below; this class never
     * computes one from another.
     */
    private int maxButtonSizeHorizontal;
    private int maxButtonSizeVertical;
    /**
     * Size without spacing and the spacing itself are kept as separate fields, so any total such
     * as size plus space is left to the caller.
     */
    private int buttonSizeHorizontalWithoutSpace;
    private int buttonSizeVerticalWithoutSpace;
    private int horizontalButtonSpace;
    private int verticalButtonSpace;
    /**
     * Read through hasMaximizedButtonSize rather than a get-prefixed getter.
     */
    private boolean hasMaximizedButtonSize;
    private int margin;
    /**
     * Kept apart from margin; the two values are never combined here.
     */
    private int fieldMargin;
    /**
     * Starts as an empty string rather than null.
     */
    private String pageName = "";
    /**
     * Read through shouldGroupButtons; false until set.
     */
    private boolean shouldGroupButtons;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getColumns() {
        return columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public int getMaxButtonSizeHorizontal() {
        return maxButtonSizeHorizontal;
    }

    public void setMaxButtonSizeHorizontal(int maxButtonSizeHorizontal) {
        this.maxButtonSizeHorizontal = maxButtonSizeHorizontal;
    }

    public int getMaxButtonSizeVertical() {
        return maxButtonSizeVertical;
    }

    public void setMaxButtonSizeVertical(int maxButtonSizeVertical) {
        this.maxButtonSizeVertical = maxButtonSizeVertical;
    }

    public int getButtonSizeHorizontalWithoutSpace() {
        return buttonSizeHorizontalWithoutSpace;
    }

    public void setButtonSizeHorizontalWithoutSpace(int buttonSizeHorizontalWithoutSpace) {
        this.buttonSizeHorizontalWithoutSpace = buttonSizeHorizontalWithoutSpace;
    }

    public int getButtonSizeVerticalWithoutSpace() {
        return buttonSizeVerticalWithoutSpace;
    }

    public void setButtonSizeVerticalWithoutSpace(int buttonSizeVerticalWithoutSpace) {
        this.buttonSizeVerticalWithoutSpace = buttonSizeVerticalWithoutSpace;
    }

    public int getHorizontalButtonSpace() {
        return horizontalButtonSpace;
    }

    public void setHorizontalButtonSpace(int horizontalButtonSpace) {
        this.horizontalButtonSpace = horizontalButtonSpace;
    }

    public int getVerticalButtonSpace() {
        return verticalButtonSpace;
    }

    public void setVerticalButtonSpace(int verticalButtonSpace) {
        this.verticalButtonSpace = verticalButtonSpace;
    }

    /**
     * Returns the flag exactly as last set; nothing here compares button sizes to decide it.
     */
    public boolean hasMaximizedButtonSize() {
        return hasMaximizedButtonSize;
    }

    public void setHasMaximizedButtonSize(boolean hasMaximizedButtonSize) {
        this.hasMaximizedButtonSize = hasMaximizedButtonSize;
    }

    public int getMargin() {
        return margin;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public int getFieldMargin() {
        return fieldMargin;
    }

    public void setFieldMargin(int fieldMargin) {
        this.fieldMargin = fieldMargin;
    }

    public String getPageName() {
        return pageName;
    }

    /**
     * Accepts any value, including null, which would replace the empty-string default.
     */
    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public void setShouldGroupButtons(boolean shouldGroupButtons) {
        this.shouldGroupButtons = shouldGroupButtons;
    }

    /**
     * Only reports the stored flag; grouping itself is done by whatever reads it.
     */
    public boolean shouldGroupButtons() {
        return this.shouldGroupButtons;
    }
}
