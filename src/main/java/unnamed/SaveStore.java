package unnamed;

/** RMS records: 1 settings, 2 campaign, 3 arcade. */
public final class SaveStore {
    public static SaveStore open() { return new SaveStore(); }
    public boolean isEmpty(int slot) { return true; }
    public byte[] read(int slot) { return null; }
    public void write(int slot, byte[] data) { }
    public void delete(int slot) { }
}
