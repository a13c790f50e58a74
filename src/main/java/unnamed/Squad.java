package unnamed;

/** Up to five units that move together. */
public final class Squad {
    public short side, kind, state;
    public boolean active;
    public int centerX, centerY, targetX, targetY;
    public byte unitCount;
    public Unit[] units = new Unit[5];
    public Squad(short side, short kind, short x, short y) { }
    public void addUnit(Unit u) { }
    public void setUnit(Unit u, int index) { }
    public void removeUnit(int index) { }
    public byte[] getOptions(int which) { return new byte[0]; }
    public void update(long now, int elapsed, boolean visible) { }
    public void drawSelection() { }
    public void followPath() { }
}
