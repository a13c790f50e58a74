package unnamed;

/** A list of text ids with option values, as the menu states draw and walk it. */
public final class Menu {
    int selected, itemCount, titleId;
    int[] itemIds = new int[12];
    int[] itemValues = new int[12];
    byte[] itemFlags = new byte[12];
    byte[] itemAlign = new byte[12];
    public Menu(int titleId) { this.titleId = titleId; }
    public void addItem(int id) { }
    public void addSpacer() { }
    public void addOption(int id, byte max, byte value) { }
    public void setValue(int id, int value) { }
    public void removeLastItem() { }
    public void selectPrevious() { }
    public void selectNext() { }
    public void cycleValue() { }
}
