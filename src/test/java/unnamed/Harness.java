/*
 * Shared test harness: runs the real GameMIDlet inside MicroEmulator's MIDP classes, headless, with
 * game.jad as the application properties and an in-memory RecordStore. No frame thread runs: each
 * frame() steps the clock 50 ms and runs what the canvas runs per frame (queued keys, update, paint
 * into the offscreen 128x116 picture). The game classes get a fresh class loader at every start, so
 * reach them only through get/set/call (static fields and methods, private too), not directly.
 *
 *   Harness.boot();                      // new RMS, start the MIDlet (state 1)
 *   Harness.frames(60);                  // 3 s of frames
 *   Harness.press(Harness.FIRE);         // press, frame, release, frame
 *   assertEquals(6, Harness.state());
 *   Harness.get("gold"); Harness.get("activeMenu.selected"); Harness.set("Cell.airstrikes", 3);
 *   Harness.get(squad, "units"); Harness.set(cell, "health", 0); Harness.i("gold");
 *   Harness.call("setState", 21); Harness.call("Sound.current");
 *   Harness.restart();                   // MIDlet started again, RMS kept, statics fresh
 *   Harness.pixel(64, 58); Harness.destroyed(); Harness.request();
 *   Harness.menu(false); Harness.choose(18); Harness.until(7);   // the menus by item id and state
 *   Harness.firstLevel();                // fire through every menu into level 0 (state 21)
 *
 * Key bits are the canvas's raw ones: 32 is the left soft key, 64 the right (GameScreen swaps them).
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

public final class Harness {
    public static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, FIRE = 16, LEFT_SOFT = 32, RIGHT_SOFT = 64;
    public static long now;
    private static final Properties jad = new Properties();
    private static RecordStoreManager rms;
    private static boolean destroyed;
    private static String request;
    private static ClassLoader loader;
    private static MIDlet midlet;
    private static Object canvas, screen;
    private static Method frameMethod, queueMethod;

    /** Starts the MIDlet with an empty record store. */
    public static void boot() {
        try {
            if (DeviceFactory.getDevice() == null) {
                jad.clear();
                BufferedReader in = new BufferedReader(new FileReader("game.jad"));
                for (String line; (line = in.readLine()) != null; ) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        jad.setProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                    }
                }
                in.close();
                EmulatorContext context = new EmulatorContext() {
                    final DisplayComponent component = new NoUiDisplayComponent();
                    final InputMethod input = new J2SEInputMethod();
                    final DeviceDisplay display = new J2SEDeviceDisplay(this);
                    final FontManager fonts = new J2SEFontManager();
                    public DisplayComponent getDisplayComponent() { return component; }
                    public InputMethod getDeviceInputMethod() { return input; }
                    public DeviceDisplay getDeviceDisplay() { return display; }
                    public FontManager getDeviceFontManager() { return fonts; }
                    public InputStream getResourceAsStream(String name) { return Harness.class.getResourceAsStream(name); }
                    public boolean platformRequest(String url) { return false; }
                };
                DeviceFactory.setDevice(DeviceImpl.create(context, Harness.class.getClassLoader(),
                        "org/microemu/device/default/device.xml", J2SEDevice.class));
                MIDletBridge.setMicroEmulator(new MicroEmulator() {
                    public RecordStoreManager getRecordStoreManager() { return rms; }
                    public Launcher getLauncher() { return null; }
                    public String getAppProperty(String name) { return jad.getProperty(name); }
                    public InputStream getResourceAsStream(String name) { return loader.getResourceAsStream(name.substring(1)); }
                    public void notifyDestroyed(MIDletContext c) { destroyed = true; }
                    public void destroyMIDletContext(MIDletContext c) { }
                    public int checkPermission(String permission) { return 1; }
                    public boolean platformRequest(String url) { request = url; return false; }
                });
            }
            rms = new MemoryRecordStoreManager();
            rms.init(MIDletBridge.getMicroEmulator());
            now = System.currentTimeMillis();
            restart();
        } catch (Exception e) {
            throw fail(e);
        }
    }

    /** Starts the MIDlet again in fresh classes (all statics reset), keeping the record store. */
    public static void restart() {
        try {
            destroyed = false;
            request = null;
            final URL root = new URL(Harness.class.getResource("/com/ea/sdk/SDKMIDlet.class").toString()
                    .replace("com/ea/sdk/SDKMIDlet.class", ""));
            loader = new URLClassLoader(new URL[]{root}, Harness.class.getClassLoader()) {
                protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                    if (!(name.startsWith("unnamed.") || name.startsWith("com.ea.sdk."))
                            || findResource(name.replace('.', '/') + ".class") == null) {
                        return super.loadClass(name, resolve);
                    }
                    Class<?> c = findLoadedClass(name);
                    return c != null ? c : findClass(name);
                }
            };
            MIDletBridge.setThreadMIDletContext(new MIDletContext());
            Class<?> main = loader.loadClass("unnamed.GameMIDlet");
            midlet = (MIDlet) main.newInstance();
            MIDletBridge.setCurrentMIDlet(midlet);
            // The harness's own canvas is in place before startApp, so no frame thread starts.
            Constructor<?> make = loader.loadClass("unnamed.GameMIDlet$GameCanvas").getDeclaredConstructor();
            make.setAccessible(true);
            field(main, "canvas").set(midlet, canvas = make.newInstance());
            MIDletBridge.getMIDletAccess(midlet).startApp();
            screen = field(canvas.getClass(), "screen").get(canvas);
            frameMethod = method(canvas.getClass(), "frame", 1);
            queueMethod = method(canvas.getClass(), "queue", 3);
        } catch (Exception e) {
            throw fail(e);
        }
    }

    /** Steps the clock 50 ms and runs one frame. */
    public static void frame() {
        now += 50;
        invoke(frameMethod, canvas, now);
    }

    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Press in one frame, release in the next. */
    public static void press(int bit) {
        hold(bit);
        release(bit);
    }

    public static void hold(int bit) {
        invoke(queueMethod, canvas, 0, bit, now + 50);
        frame();
    }

    public static void release(int bit) {
        invoke(queueMethod, canvas, 1, bit, now + 50);
        frame();
    }

    /** The host hides the MIDlet (pauseApp) or shows it again (startApp), handed over in a frame. */
    public static void hide() {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        frame();
    }

    /** A device that also calls the canvas's hideNotify. */
    public static void hideNotify() {
        invoke(queueMethod, canvas, 2, 0, 0L);
        frame();
    }

    public static void show() {
        try {
            MIDletBridge.getMIDletAccess(midlet).startApp();
        } catch (Exception e) {
            throw fail(e);
        }
        frame();
    }

    public static int state() {
        return i("state");
    }

    public static int mode() {
        return i("mode");
    }

    /** Runs frames (400 at most) until the state, which it asserts. */
    public static void until(int state) {
        for (int i = 0; i < 400 && state() != state; i++) {
            frame();
        }
        assertEquals(state, state());
    }

    /** The id of the selected item of the open menu, after frames until one is open. */
    public static int item() {
        while (get("activeMenu") == null) {
            frame();
        }
        return Array.getInt(get("activeMenu.itemIds"), (Integer) get("activeMenu.selected"));
    }

    /** Moves down the menu to the item and selects it. */
    public static void choose(int id) {
        for (int i = 0; i < 10 && item() != id; i++) {
            press(DOWN);
        }
        assertEquals(id, item());
        press(FIRE);
    }

    /** From the start to the main menu: the first language, then sound on or off. */
    public static void menu(boolean sound) {
        boot();
        until(3);
        choose(1);
        until(4);
        choose(sound ? 5 : 6);
        until(6);
    }

    /** From the start, fire on every menu and panel (their first items) into campaign level 0, state 21. */
    public static void firstLevel() {
        boot();
        for (int i = 0; i < 500 && state() != 21; i++) {
            int s = state();
            if (s == 3 || s == 4 || s == 6 || s == 7 || s == 25 || s == 27) {
                press(FIRE);
            } else {
                frame();
            }
        }
        assertEquals(21, state());
    }

    public static byte[] flags() {
        return (byte[]) get("Progress.flags");
    }

    /** The text of the open panel. */
    public static String panel() {
        return (String) get("activePanel.source.text");
    }

    /** Squad i of the player, and unit i of a squad. */
    public static Object player(int i) {
        return ((Object[][]) get("squads"))[0][i];
    }

    public static Object unit(Object squad, int i) {
        return ((Object[]) get(squad, "units"))[i];
    }

    /** What a level script does for a wave: a squad of units of the types at x, y put in GameScreen.squads. */
    public static Object squad(int side, int x, int y, int... types) {
        try {
            Object[][] squads = (Object[][]) get("squads");
            Class<?> s = squads.getClass().getComponentType().getComponentType();
            Class<?> u = s.getField("units").getType().getComponentType();
            Object squad = s.getConstructors()[0].newInstance((short) side, (short) 0, (short) x, (short) y);
            for (int type : types) {
                s.getMethod("addUnit", u).invoke(squad, u.getConstructors()[0].newInstance(squad, (byte) type));
            }
            squads[side][((int[]) get("squadCounts"))[side]++] = squad;
            return squad;
        } catch (Exception e) {
            throw fail(e);
        }
    }

    /**
     * A field of GameScreen, or "Class.field" of another game class (capitalised first part),
     * followed by fields of the objects on the way: "activeMenu.selected", "Camera.cursorX".
     */
    public static Object get(String path) {
        return walk(null, null, path, false, null);
    }

    public static void set(String path, Object value) {
        walk(null, null, path, true, value);
    }

    /** A field of an object (private too), or a path of fields from it: get(panel, "source.text"). */
    public static Object get(Object o, String path) {
        return walk(o, o.getClass(), path, false, null);
    }

    public static void set(Object o, String path, Object value) {
        walk(o, o.getClass(), path, true, value);
    }

    /** get(path) and get(o, path) as an int. */
    public static int i(String path) {
        return ((Number) get(path)).intValue();
    }

    public static int i(Object o, String path) {
        return ((Number) get(o, path)).intValue();
    }

    /**
     * Calls a method of GameScreen, of another game class ("Sound.current") or of an object on a
     * field path ("activePanel.hasMore"); the method is chosen by name and argument count.
     */
    public static Object call(String name, Object... args) {
        int dot = name.lastIndexOf('.');
        String owner = dot < 0 ? "GameScreen" : name.substring(0, dot);
        Object target = owner.indexOf('.') < 0 && Character.isUpperCase(owner.charAt(0)) ? null : get(owner);
        Method m = method(target == null ? gameClass(owner) : target.getClass(), name.substring(dot + 1), args.length);
        return invoke(m, Modifier.isStatic(m.getModifiers()) ? null : target == null ? screen : target, args);
    }

    /** 0xRRGGBB of the last painted frame. */
    public static int pixel(int x, int y) {
        int[] rgb = new int[1];
        try {
            ((Image) field(canvas.getClass(), "frame").get(canvas)).getRGB(rgb, 0, 1, x, y, 1, 1);
        } catch (Exception e) {
            throw fail(e);
        }
        return rgb[0] & 0xffffff;
    }

    public static boolean destroyed() {
        return destroyed;
    }

    /** The URL of the last platformRequest, or null. */
    public static String request() {
        return request;
    }

    /** From the object of class c, or with c null from GameScreen or the named game class. */
    private static Object walk(Object holder, Class<?> c, String path, boolean set, Object value) {
        try {
            String[] names = path.split("\\.");
            boolean named = c == null && Character.isUpperCase(names[0].charAt(0));
            if (c == null) {
                holder = screen;
                c = gameClass(named ? names[0] : "GameScreen");
            }
            for (int i = named ? 1 : 0; ; i++) {
                Field f = field(c, names[i]);
                Object target = Modifier.isStatic(f.getModifiers()) ? null : holder;
                if (i == names.length - 1) {
                    if (set) {
                        f.set(target, convert(f.getType(), value));
                    }
                    return f.get(target);
                }
                holder = f.get(target);
                c = holder.getClass();
            }
        } catch (Exception e) {
            throw fail(e);
        }
    }

    private static Field field(Class<?> c, String name) throws Exception {
        for (; ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    private static Class<?> gameClass(String name) {
        try {
            return loader.loadClass("unnamed." + name);
        } catch (Exception e) {
            throw fail(e);
        }
    }

    private static Method method(Class<?> c, String name, int argc) {
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == argc) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new IllegalArgumentException(c.getName() + "." + name + "/" + argc);
    }

    private static Object invoke(Method m, Object target, Object... args) {
        try {
            Class<?>[] types = m.getParameterTypes();
            for (int i = 0; i < args.length; i++) {
                args[i] = convert(types[i], args[i]);
            }
            return m.invoke(target, args);
        } catch (Exception e) {
            throw fail(e);
        }
    }

    private static Object convert(Class<?> type, Object value) {
        if (!(value instanceof Number)) {
            return value;
        }
        Number n = (Number) value;
        if (type == byte.class) {
            return n.byteValue();
        } else if (type == short.class) {
            return n.shortValue();
        } else if (type == long.class) {
            return n.longValue();
        }
        return type == int.class ? (Object) n.intValue() : value;
    }

    private static RuntimeException fail(Throwable e) {
        while (e instanceof InvocationTargetException) {
            e = ((InvocationTargetException) e).getTargetException();
        }
        return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
    }
}
