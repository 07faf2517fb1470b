import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet once in MicroEmulator's headless host with the handset profile from stubs/ and
 * an in-memory record store, then drives its canvas frame by frame from the test thread.
 */
public class Handset {
    static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, SELECT = -26;
    static final int INTRO = 5, MAIN_MENU = 10, PAUSE_MENU = 20, HELP = 30, CHOOSE_CHARACTER = 40, RACE_MENU = 50,
            SHOP = 60, DIFFICULTY = 80, TRACK = 90, RACE_COMPLETE = 100, CHOOSE_BIKE = 110, PURCHASE = 120,
            PARTS = 130, PART_DETAIL = 140, REPAIR = 150, BETTING = 160, ABOUT = 190, STANDINGS = 200,
            CHAMPIONSHIP_OVER = 210, EXIT_CONFIRM = 230;

    static TrackCanvas canvas;

    /** Starts the MIDlet on first use; afterwards the game thread is stopped and frames are stepped here. */
    static TrackCanvas canvas() throws Exception {
        if (canvas == null) {
            Headless.main(new String[] {"--device", "handset/device.xml", "--appclassloader", "system",
                    "Ducati", "--propertiesjad", Handset.class.getResource("/handset.jad").getPath()});
            long end = System.currentTimeMillis() + 10000;
            while ((Ducati.mainCanvas == null || Ducati.mainCanvas.gameThread == null) && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            canvas = Ducati.mainCanvas;
            stopLoop();
        }
        return canvas;
    }

    static void stopLoop() throws InterruptedException {
        Thread loop = canvas.gameThread;
        canvas.gameThread = null;
        if (loop != null) {
            loop.join();
        }
    }

    /** A fresh start: no save, the intro run through to the main menu. */
    static TrackCanvas boot() throws Exception {
        canvas();
        awaitSave();
        try {
            RecordStore.deleteRecordStore("ducatiextreme");
        } catch (Exception e) {
        }
        TrackCanvas.state = TrackCanvas.STATE_IDLE;
        TrackCanvas.loaded = false;
        TrackCanvas.paused = false;
        TrackCanvas.keyState = 0;
        set("inPauseMenu", Boolean.FALSE);
        new GameMenu();
        GameMenu.firstFrame = true;
        frame();
        for (int i = 0; i < 50 && GameMenu.screenState != MAIN_MENU; i++) {
            GameMenu.stateStartTime -= 10000;
            frame();
        }
        return canvas;
    }

    static void frame() {
        canvas.renderFrame();
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas.renderFrame();
        }
    }

    static void press(int... keys) {
        for (int key : keys) {
            canvas.keyPressed(key);
            canvas.keyReleased(key);
        }
    }

    /** Keys held through one race frame, as the player holds them. */
    static void hold(int key, int frames) {
        canvas.keyPressed(key);
        frames(frames);
        canvas.keyReleased(key);
    }

    /** A fresh game in the shop, with cash to spend. */
    static void shop(int cash) throws Exception {
        boot();
        press(SELECT, SELECT, UP, SELECT);
        GameMenu.cash = cash;
    }

    /** A practice race on a track with no bet, loaded and past its countdown. */
    static void race(int track) throws Exception {
        boot();
        press(SELECT, SELECT, SELECT);
        GameMenu.trackIndex = track;
        press(SELECT, SELECT);
        loadRace();
    }

    /** Runs the real game loop until the chosen track has loaded, then skips the countdown. */
    static void loadRace() throws Exception {
        frame();
        canvas.showNotify();
        long end = System.currentTimeMillis() + 10000;
        while (!(TrackCanvas.loaded && TrackCanvas.state == TrackCanvas.STATE_ACTIVE) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        stopLoop();
        TrackCanvas.trackStart -= 5500;
        Rider.lapStartTime -= 5500;
    }

    /** Puts the player just before the line on the last lap and runs frames to the result screen. */
    static void finishRace() {
        Track.racerLap[0] = (byte) (Tables.lapCount - 1);
        Track.racerPos[0] = Tables.trackLength - 10;
        for (int i = 0; i < 400 && GameMenu.screenState != RACE_COMPLETE; i++) {
            frame();
        }
    }

    /** Waits for RecordSaver's thread to finish writing. */
    static void awaitSave() throws Exception {
        Thread.sleep(20);
        for (int i = 0; i < 200 && saving(); i++) {
            Thread.sleep(10);
        }
    }

    static boolean saving() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getClassName().equals("RecordSaver")) {
                    return true;
                }
            }
        }
        return false;
    }

    static byte[] saved() {
        try {
            RecordStore store = RecordStore.openRecordStore("ducatiextreme", false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    static Object get(String name) throws Exception {
        Field field = GameMenu.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field field = GameMenu.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static int number(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static Object call(String name, Object... args) throws Exception {
        for (java.lang.reflect.Method method : GameMenu.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static String text() throws Exception {
        String[] lines = (String[]) get("textLines");
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            all.append(lines[i]).append('\n');
        }
        return all.toString();
    }
}
