package unnamed;

/** A timed map animation from Event.sheet. */
public final class Event {
    public static SpriteSheet sheet;
    public Event(byte type, short x, short y, byte count) { }
}
