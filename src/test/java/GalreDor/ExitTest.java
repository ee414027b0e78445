package GalreDor;

import static GalreDor.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Quit ends the MIDlet; it runs in a JVM of its own, as nothing can follow it.
 */
public class ExitTest {

    @Test
    public void quitEndsTheFrameLoopAndTheMidlet() throws Exception {
        reset();
        go(-5, 4);
        tap(-1);
        press(-5);
        waitFor("the emulator's launcher", 10, new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
        assertEquals(0, midlet.state);
    }
}
