/*
 * The program's start: shows a full-screen canvas that runs one GameScreen frame every 50 ms,
 * drawn into an offscreen picture so that what GameScreen leaves undrawn stays on screen. Key
 * codes become the bits that GameScreen tests; presses and releases are queued and handed over
 * on the frame thread, so the game state only ever changes there.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMIDlet extends SDKMIDlet {
    private GameCanvas canvas;

    public GameMIDlet() {
        TextRenderer.midlet = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            canvas.queue(GameCanvas.SHOW, 0, 0);
        }
    }

    /** The host pauses the MIDlet when it hides it; the canvas hands GameScreen a HIDE. */
    protected void pauseApp() {
        canvas.queue(GameCanvas.HIDE, 0, 0);
    }

    protected void destroyApp(boolean unconditional) {
        canvas.running = false;
    }

    /** Turns a key code into GameScreen's bit: UP 1, DOWN 2, LEFT 4, RIGHT 8, FIRE 16, soft keys 32 and 64, key n 128 << n. */
    static int keyBit(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return 128 << (keyCode - Canvas.KEY_NUM0);
        }
        switch (keyCode) {
            case -1:
                return 1;
            case -2:
                return 2;
            case -3:
                return 4;
            case -4:
                return 8;
            case -5:
                return 16;
            case -6:
                return 32;
            case -7:
                return 64;
            default:
                return 0;
        }
    }

    static final class GameCanvas extends Canvas implements Runnable {
        static final int PRESS = 0, RELEASE = 1, HIDE = 2, SHOW = 3;
        final GameScreen screen = new GameScreen();
        final Image frame = Image.createImage(128, 116);
        volatile boolean running = true;
        /** A HIDE pauses once until a SHOW resumes, whether the host, the canvas or both report it. */
        private boolean hidden;
        /** Queued (kind, bit) pairs and times, and the copies a frame works from outside the lock. */
        private final int[] events = new int[64], pending = new int[64];
        private final long[] times = new long[32], pendingTimes = new long[32];
        private int eventCount;

        GameCanvas() {
            setFullScreenMode(true);
        }

        synchronized void queue(int kind, int bit, long time) {
            if (eventCount < 32) {
                times[eventCount] = time;
                events[2 * eventCount] = kind;
                events[2 * eventCount++ + 1] = bit;
            }
        }

        /** Runs one frame: queued keys and visibility changes, update, then paint. */
        void frame(long now) {
            int count;
            synchronized (this) {
                count = eventCount;
                System.arraycopy(events, 0, pending, 0, 2 * count);
                System.arraycopy(times, 0, pendingTimes, 0, count);
                eventCount = 0;
            }
            for (int i = 0; i < count; i++) {
                switch (pending[2 * i]) {
                    case PRESS:
                        screen.handleKeyTimed(pending[2 * i + 1], pendingTimes[i]);
                        break;
                    case RELEASE:
                        screen.handleKeyReleased(pending[2 * i + 1]);
                        break;
                    case HIDE:
                        if (!hidden) {
                            hidden = true;
                            GameScreen.pause();
                        }
                        break;
                    default:
                        if (hidden) {
                            hidden = false;
                            GameScreen.resume();
                        }
                        break;
                }
            }
            screen.update(now);
            screen.paint(frame.getGraphics());
        }

        public void run() {
            while (running) {
                long start = System.currentTimeMillis();
                frame(start);
                if (!running) {
                    // The store's launch ended the MIDlet in this frame: nothing is shown any more.
                    break;
                }
                repaint();
                serviceRepaints();
                long rest = 50 - (System.currentTimeMillis() - start);
                try {
                    Thread.sleep(rest > 5 ? rest : 5);
                } catch (InterruptedException e) {
                }
            }
        }

        protected void paint(Graphics g) {
            g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        protected void keyPressed(int keyCode) {
            int bit = keyBit(keyCode);
            if (bit != 0) {
                queue(PRESS, bit, System.currentTimeMillis());
            }
        }

        protected void keyReleased(int keyCode) {
            int bit = keyBit(keyCode);
            if (bit != 0) {
                queue(RELEASE, bit, System.currentTimeMillis());
            }
        }

        protected void hideNotify() {
            queue(HIDE, 0, 0);
        }

        protected void showNotify() {
            queue(SHOW, 0, 0);
        }
    }
}
