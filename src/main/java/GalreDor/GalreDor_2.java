/*
 * Runs the game loop of a MIDlet whose drawing and game logic live in GameCanvas. The constructor
 * builds the canvas, calls initGame, blocks until frameBusy drops to zero, and then builds five
 * commands whose labels come from the canvas text. startApp shows the canvas and starts one game
 * thread. Each pass of run paints a frame, spins until frameBusy is zero, and sleeps out the rest
 * of the frame budget. The command listener, destroyApp and the loop share the state field, and
 * state 0 ends the loop.
 */
package GalreDor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GalreDor_2
extends MIDlet
implements Runnable {
    private Thread gameThread = new Thread(this);
    public Display display;
    public GameCanvas canvas;
    public byte frameBusy;
    public byte state = 1;
    public long frameTime;
    public long frameInterval;
    private Command leftCommand = null;
    private Command rightCommand = null;
    public Command okCommand;
    public Command exitCommand;
    public Command selectCommand;
    public Command backCommand;
    public Command stopCommand;
    public int lastKey = 0;
    /**
     * Select and OK become KEY_STAR and back and stop become KEY_POUND, so the game reads soft
     * commands through lastKey as if they were keypad presses. Exit only sets state to 0, and run
     * then leaves its loop and destroys the MIDlet.
     */
    private CommandListener commandListener = new CommandListener(){
        public void commandAction(Command command, Displayable displayable) {
            if (command == selectCommand || command == okCommand) {
                lastKey = Canvas.KEY_STAR;
                return;
            }
            if (command == backCommand || command == stopCommand) {
                lastKey = Canvas.KEY_POUND;
                return;
            }
            if (command == exitCommand) {
                state = 0;
                return;
            }
        }
    };

    /**
     * Removes an old command only when it differs from its replacement, so a command that stays
     * the same is neither removed nor added again. Passing null leaves that soft key empty.
     */
    public void setMenuCommands(Command command, Command command2) {
        if (this.leftCommand != null && this.leftCommand != command) {
            this.canvas.removeCommand(this.leftCommand);
        }
        if (this.rightCommand != null && this.rightCommand != command2) {
            this.canvas.removeCommand(this.rightCommand);
        }
        if (this.leftCommand != command) {
            this.leftCommand = command;
            if (this.leftCommand != null) {
                this.canvas.addCommand(this.leftCommand);
            }
        }
        if (this.rightCommand != command2) {
            this.rightCommand = command2;
            if (this.rightCommand != null) {
                this.canvas.addCommand(this.rightCommand);
            }
        }
    }

    public GalreDor_2() {
        this.display = Display.getDisplay(this);
        this.canvas = new GameCanvas(this);
        this.canvas.setCommandListener(this.commandListener);
        // This class only ever sets frameBusy to 1, so the loop below stalls until other code sets
        // it back to zero.
        this.frameBusy = 1;
        this.canvas.initGame();
        // wait until the canvas has cleared the busy flag
        while (this.frameBusy != 0) {
        }
        this.okCommand = new Command(this.canvas.textLines[0].toString(), Command.OK, 1);
        this.exitCommand = new Command(this.canvas.textLines[1].toString(), Command.EXIT, 1);
        this.selectCommand = new Command(this.canvas.textLines[2].toString(), Command.OK, 1);
        this.backCommand = new Command(this.canvas.textLines[3].toString(), Command.BACK, 1);
        this.stopCommand = new Command(this.canvas.textLines[4].toString(), Command.STOP, 1);
    }

    public void startApp() {
        // State 1 means the thread has not started yet. Moving to state 2 keeps a resumed MIDlet
        // from starting the same Thread again, which Java rejects.
        if (this.state == 1) {
            this.display.setCurrent(this.canvas);
            this.gameThread.start();
            this.state = 2;
        }
    }

    public void pauseApp() {
        // Saves progress and switches to screen 9 only during play (screenState 0) when the canvas
        // is not already paused.
        if (this.canvas.screenState == 0 && !this.canvas.paused) {
            this.canvas.saveProgress();
            this.canvas.screenState = 9;
            this.canvas.repaint();
        }
    }

    public void destroyApp(boolean unconditional) {
        this.state = 0;
    }

    public void run() {
        while (this.state != 0) {
            // For example, a frame that takes 20 ms during play then waits 30 ms, giving 50 ms per
            // frame. Other screens use a 66 ms budget.
            if (this.canvas.screenState != 0) {
                this.frameInterval = 66L;
            } else {
                this.frameInterval = 50L;
            }
            try {
                this.frameBusy = 1;
                long frameStart = System.currentTimeMillis();
                this.canvas.repaint();
                this.canvas.serviceRepaints();
                // This busy loop spins without yielding until frameBusy is zero again.
                while (this.frameBusy != 0) {
                }
                this.frameTime = System.currentTimeMillis() - frameStart;
                if (this.frameTime < this.frameInterval) {
                    // Calling wait requires holding this object's monitor. An interrupt is
                    // swallowed by the catch below, and the loop simply continues.
                    synchronized (this) {
                        this.wait(this.frameInterval - this.frameTime);
                    }
                }
                // Measured again after the wait, so frameTime holds the full length of the frame.
                this.frameTime = System.currentTimeMillis() - frameStart;
            }
            catch (InterruptedException interruptedException) {
            }
        }
        this.destroyApp(false);
        this.notifyDestroyed();
    }
}
