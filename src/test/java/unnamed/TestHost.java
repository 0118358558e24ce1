package unnamed;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.JadProperties;
import org.microemu.util.MemoryRecordStoreManager;

/** Test helper: MicroEmulator without a display, once per JVM (the way its Headless class sets up). */
final class TestHost {

    /**
     * A non-null value means the emulator has already been set up for this JVM.
     */
    private static Common common;
    /** The last link a MIDlet handed to platformRequest. */
    static volatile String lastRequest;

    private TestHost() {
    }

    static synchronized void start() {
        if (common != null) {
            // Later calls give the calling thread a fresh MIDlet context and leave the emulator as
            // it is.
            MIDletBridge.setThreadMIDletContext(new MIDletContext());
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources come from the test classpath, which is where the /d/ test tables are
                // found.
                return TestHost.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                lastRequest = url;
                // The link is recorded and the request is reported as not handled.
                return false;
            }
        };
        common = new Common(context);
        List<String> params = new ArrayList<String>();
        // With memory RMS the record stores live as long as the JVM: they survive launches, not
        // the process.
        params.add("--rms");
        params.add("memory");
        params.add("--quiet");
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
    }

    static void clearStores() {
        start();
        ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
    }

    /** Sets a MIDlet property (as the descriptor would) for the next launch; null removes it. */
    static void setProperty(String key, String value) throws Exception {
        start();
        Field field = Common.class.getDeclaredField("jad");
        field.setAccessible(true);
        JadProperties jad = (JadProperties) field.get(common);
        if (value == null) {
            // Attributes keys are Attributes.Name objects, so removing with a plain String key
            // would match nothing.
            jad.getMainAttributes().remove(new java.util.jar.Attributes.Name(key));
        } else {
            jad.getMainAttributes().putValue(key, value);
        }
    }

    /**
     * Starts the whole game as the emulator does: a new App in a class loader of its own (so every
     * launch begins with fresh static state, while the record stores stay, as on a phone).
     */
    static Game launch() throws Exception {
        start();
        // Both code sources are listed, so the launched game finds its classes and the test
        // resources.
        final URL[] urls = {App.class.getProtectionDomain().getCodeSource().getLocation(),
                TestHost.class.getProtectionDomain().getCodeSource().getLocation()};
        ClassLoader loader = new URLClassLoader(urls, TestHost.class.getClassLoader()) {
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Game classes are loaded child-first so each launch has fresh statics. TestHost,
                // its nested classes and the *Test classes come from the parent, so the test and
                // the game share them (for example lastRequest).
                if (name.startsWith("unnamed.") && !name.startsWith("unnamed.TestHost") && !name.endsWith("Test")) {
                    Class<?> c = findLoadedClass(name);
                    // A class this loader has already defined is reused; defining it twice would
                    // throw a LinkageError.
                    return c != null ? c : findClass(name);
                }
                // MIDP and emulator classes come from the parent, so the game runs on the emulator
                // the tests set up.
                return super.loadClass(name, resolve);
            }
        };
        Game game = new Game(loader);
        // startApp is protected in MIDlet, so it is called through reflection.
        Method startApp = MIDlet.class.getDeclaredMethod("startApp");
        startApp.setAccessible(true);
        // As the emulator's launcher does: threads the game starts (not MIDlet threads here) find
        // their MIDlet through it, e.g. for notifyDestroyed.
        MIDletBridge.setCurrentMIDlet(game.midlet);
        startApp.invoke(game.midlet);
        return game;
    }

    /** One launched game: keys in, state and screen out. */
    static final class Game {
        final ClassLoader loader;
        final MIDlet midlet;

        Game(ClassLoader loader) throws Exception {
            this.loader = loader;
            this.midlet = (MIDlet) loader.loadClass("unnamed.App").newInstance();
        }

        Canvas canvas() throws Exception {
            // The field is read through this launch's loader, not the test's own copy of GfxUtil.
            return (Canvas) get("GfxUtil", "canvas");
        }

        /** A static field of a game class, by name. */
        Object get(String cls, String field) throws Exception {
            Field f = loader.loadClass("unnamed." + cls).getDeclaredField(field);
            f.setAccessible(true);
            // A null target means only static fields can be read.
            return f.get(null);
        }

        int getInt(String cls, String field) throws Exception {
            return ((Number) get(cls, field)).intValue();
        }

        /** Calls a static method of a game class; int arguments only. */
        Object call(String cls, String method, int... args) throws Exception {
            for (Method m : loader.loadClass("unnamed." + cls).getDeclaredMethods()) {
                // The match is by name and argument count only; the first such method found is the
                // one invoked.
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    Object[] values = new Object[args.length];
                    for (int i = 0; i < args.length; i++) {
                        // A nonzero int becomes true for a boolean parameter. Any other parameter
                        // type gets a boxed Integer.
                        values[i] = m.getParameterTypes()[i] == boolean.class ? (Object) (args[i] != 0) : (Object) args[i];
                    }
                    return m.invoke(null, values);
                }
            }
            throw new NoSuchMethodException(method);
        }

        int screen() throws Exception {
            return getInt("SaveData", "screenId");
        }

        /** Presses and releases a key, as the emulator does, with frames in between. */
        void key(int code) throws Exception {
            Canvas c = canvas();
            Method press = c.getClass().getMethod("keyPressed", int.class);
            Method release = c.getClass().getMethod("keyReleased", int.class);
            press.invoke(c, code);
            Thread.sleep(150);
            release.invoke(c, code);
            Thread.sleep(150);
        }

        /** Waits until the condition's static int field has the value; false on time-out. */
        boolean waitFor(String cls, String field, int value, long millis) throws Exception {
            long end = System.currentTimeMillis() + millis;
            // Polls every 50 ms until the deadline.
            while (System.currentTimeMillis() < end) {
                if (getInt(cls, field) == value) {
                    return true;
                }
                Thread.sleep(50);
            }
            return false;
        }

        boolean waitScreen(int id, long millis) throws Exception {
            return waitFor("SaveData", "screenId", id, millis);
        }

        /** The screen as painted now, with the game's loop held so that no frame paints at the same time. */
        Image paint() throws Exception {
            Canvas c = canvas();
            Image image = Image.createImage(c.getWidth(), c.getHeight());
            Graphics g = image.getGraphics();
            Field paused = loader.loadClass("unnamed.GfxUtil").getDeclaredField("paused");
            paused.setAccessible(true);
            boolean was = paused.getBoolean(null);
            paused.setBoolean(null, true);
            try {
                // The pause gives a frame already under way time to end before this paint.
                Thread.sleep(200);
                c.getClass().getMethod("paint", Graphics.class).invoke(c, g);
            } finally {
                // The previous pause state comes back even when paint throws.
                paused.setBoolean(null, was);
            }
            return image;
        }

        /** Stops the game's threads so that the next launch runs alone. */
        @SuppressWarnings("deprecation")
        void close() {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                for (StackTraceElement e : t.getStackTrace()) {
                    // Any thread with a game frame on its stack is stopped, except the caller.
                    if (t != Thread.currentThread() && e.getClassName().startsWith("unnamed.")) {
                        t.stop();
                        break;
                    }
                }
            }
            // The display is cleared only while the MIDlet still has a context.
            if (MIDletBridge.getMIDletContext(midlet) != null) {
                Display.getDisplay(midlet).setCurrent(null);
            }
        }
    }
}
