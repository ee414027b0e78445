package GalreDor;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GalreDor_2 in MicroEmulator without a window, the way the host runs it, and plays it
 * through the phone's keys and soft commands.
 */
public class Phone {
    static GalreDor_2 midlet;
    static GameCanvas canvas;

    static synchronized void start() throws Exception {
        if (midlet != null) {
            return;
        }
        Thread host = new Thread() {
            public void run() {
                Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "GalreDor.GalreDor_2"});
            }
        };
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 30000;
        while (!(MIDletBridge.getCurrentMIDlet() instanceof GalreDor_2) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        midlet = (GalreDor_2) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        waitState(2);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static void press(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        Thread.sleep(150);
    }

    static void release(int keyCode) throws InterruptedException {
        display().keyReleased(keyCode);
        Thread.sleep(150);
    }

    static void tap(int keyCode) throws InterruptedException {
        press(keyCode);
        release(keyCode);
    }

    /** Fires a soft command as the host does when its button is pressed. */
    static void command(Command command) throws InterruptedException {
        display().commandAction(command, canvas);
        Thread.sleep(300);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, int seconds, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + canvas.screenState + ")");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the screen is showing and past the frames in which it drops keys. */
    static void waitState(final int state) throws InterruptedException {
        waitFor("screen " + state, 20, new Condition() {
            public boolean holds() {
                return canvas.screenState == state && canvas.lastScreenState == state && canvas.frameCounter >= 2;
            }
        });
    }

    /** A race-end screen takes keys only once its result text is up, 15 frames in. */
    static void waitResultText() throws InterruptedException {
        waitFor("the result text", 5, new Condition() {
            public boolean holds() {
                return canvas.frameCounter > 15;
            }
        });
    }

    /** Tap a key and wait for the screen it leads to. */
    static void go(int keyCode, int state) throws InterruptedException {
        tap(keyCode);
        waitState(state);
    }

    /** A fresh phone: no records, the title screen, a new player. */
    static void reset() throws Exception {
        start();
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        canvas.cheatActivated = false;
        canvas.keyHistory = new int[16];
        canvas.attractMode = 0;
        canvas.resetLevel();
        canvas.screenState = 2;
        waitState(2);
    }

    /** From the title: Play with no saves leads to the car choice, then level select. */
    static void newGame(int car) throws InterruptedException {
        go(-5, 4);
        go(-5, 6);
        // the car menu opens on the last car chosen
        for (int i = canvas.carType; i % 3 != car; i++) {
            tap(-2);
        }
        go(-5, 7);
    }

    static int[] o() {
        return canvas.objectData;
    }

    /**
     * Plays a race as a player would: holds up, leaves a lane blocked by a slower car, heads for
     * the rival's lane once it is near and boosts at it. Returns when the race is over.
     */
    static void chase(int seconds) throws InterruptedException {
        press(-1);
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (canvas.screenState == 0 && System.currentTimeMillis() < end) {
            int[] o = canvas.objectData;
            int lane = o[13];
            int rival = o[17] - o[2] >> 8;
            boolean rivalNear = rival > 0 && rival < 80;
            int best = lane;
            int bestRoom = -1;
            for (int l = -8192; l <= 8192; l += 8192) {
                int room = 100;
                for (int i = 2; i < canvas.objectCount; i++) {
                    int ahead = o[i * 15 + 2] - o[2] >> 8;
                    if ((o[i * 15 + 4] & 0x80) == 0 && ahead > -25 && ahead < 70 && Math.abs(o[i * 15] - l) < 6000) {
                        room = Math.min(room, Math.max(0, ahead));
                    }
                }
                if (rivalNear && Math.abs(o[28] - l) < 4000) {
                    room += 50;
                }
                if (room > bestRoom || l == lane && room == bestRoom) {
                    bestRoom = room;
                    best = l;
                }
            }
            if (best != lane) {
                int key = best < lane ? -3 : -4;
                display().keyPressed(key);
                Thread.sleep(60);
                display().keyReleased(key);
            }
            if (rivalNear && rival < 60 && canvas.boostFrames == 0 && o[26] >= o[11]) {
                display().keyPressed(-5);
                Thread.sleep(60);
                display().keyReleased(-5);
            }
            Thread.sleep(40);
        }
        release(-1);
    }
}
