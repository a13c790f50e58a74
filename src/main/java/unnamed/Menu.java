package unnamed;

/**
 * A list of text ids with option values, as the menu states draw and walk it. Item flag 2 marks an
 * option, whose itemValues entry packs min << 16 | max << 8 | value; flag 8 marks a spacer, which
 * the selection skips. itemAlign 0 centres an item; an option with more than two values is drawn
 * left-aligned with its value on a line of its own (the arcade settings).
 */
public final class Menu {
    /** The longest menu, the main menu, has 8 items; the language menu has one per language. */
    private static final int CAPACITY = 8;
    int selected, itemCount, titleId;
    int[] itemIds = new int[CAPACITY];
    int[] itemValues = new int[CAPACITY];
    byte[] itemFlags = new byte[CAPACITY];
    byte[] itemAlign = new byte[CAPACITY];

    /** titleId -100 means no title. */
    public Menu(int titleId) {
        this.titleId = titleId;
    }

    public void addItem(int id) {
        itemIds[itemCount++] = id;
    }

    public void addSpacer() {
        itemFlags[itemCount++] = 8;
    }

    /** An option with values 0 to max, starting at value. */
    public void addOption(int id, byte max, byte value) {
        itemFlags[itemCount] = 2;
        itemValues[itemCount] = max << 8 | value;
        itemAlign[itemCount] = (byte) (max > 1 ? 1 : 0);
        addItem(id);
    }

    /** Sets the value of the option item id, keeping its range. */
    public void setValue(int id, int value) {
        for (int i = 0; i < itemCount; i++) {
            if (itemIds[i] == id) {
                itemValues[i] = itemValues[i] & ~0xff | value;
            }
        }
    }

    public void removeLastItem() {
        itemCount--;
        itemFlags[itemCount] = itemAlign[itemCount] = 0;
        itemIds[itemCount] = itemValues[itemCount] = 0;
    }

    public void selectPrevious() {
        do {
            selected = (selected + itemCount - 1) % itemCount;
        } while ((itemFlags[selected] & 8) != 0);
    }

    public void selectNext() {
        do {
            selected = (selected + 1) % itemCount;
        } while ((itemFlags[selected] & 8) != 0);
    }

    /** Steps the selected option's value up, from max back to min. */
    public void cycleValue() {
        // A plain item holds 0, which this leaves at 0.
        int v = itemValues[selected];
        itemValues[selected] = (v & 0xff) < (v >> 8 & 0xff) ? v + 1 : v & ~0xff | v >> 16 & 0xff;
    }
}
