/*
 * Drives the mineField MIDlet inside MicroEmulator's headless host, acting on it through its own
 * fields, commands and key handler much as the emulator's input would. One instance is started in
 * startHost and shared by every test, so state carries over: later tests expect a game canvas
 * still current and scores already saved in the record store. The helpers read private Command
 * fields and Displayable's command list by reflection, set the cursor directly before sending
 * FIRE, and scan the cells grid to count or find tiles. The name ordering matters because test10
 * builds a score table and test13 ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// The MIDlet runs once in MicroEmulator's headless host for all tests, which run in name order:
// the splash is seen first and Exit comes last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class mineFieldTest
{
    // the host's key codes
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, KEY1 = 49, KEY3 = 51;
    /**
     * Set once in startHost and never reassigned, so every test mutates this same game.
     */
    static mineField game;

    @BeforeClass
    public static void startHost()
    {
        // Loading the MIDlet through the system class loader lets the cast to mineField below
        // succeed, since a class from another loader would fail it; the record store is kept in
        // memory for this run.
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "mineField"});
        game = (mineField) MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Uses getDeclaredField, so only fields declared in mineField itself are found; a wrong name
     * throws NoSuchFieldException.
     */
    static Command command(String name) throws Exception
    {
        Field field = mineField.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Command) field.get(game);
    }

    static void choose(String name) throws Exception
    {
        // Calls the MIDlet's handler directly on the test thread, with the current displayable as
        // the source, instead of going through the emulator's command menu.
        game.commandAction(command(name), game.display.getCurrent());
    }

    static boolean canvasHas(String name) throws Exception
    {
        // getCommands is reached by reflection with setAccessible, and its result is cast to a
        // Vector of the commands now added to the canvas; contains is checked against the same
        // Command object that command(name) reads.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return ((Vector) commands.invoke(game.gameCanvas)).contains(command(name));
    }

    static void awaitCurrent(Displayable d) throws InterruptedException
    {
        // Polls up to 100 times at 50 ms, about five seconds, because a screen switch may not have
        // taken effect yet; the assertSame fails the test if d never becomes current.
        for(int i=0; i<100 && game.display.getCurrent() != d; i++)
        {
            Thread.sleep(50);
        }
        assertSame(d, game.display.getCurrent());
    }

    static void fireAt(int row, int col)
    {
        // Writing the cursor fields directly lets any tile be hit in one step; nothing checks
        // bounds, so row and col must lie inside the grid.
        game.cursorRow = row;
        game.cursorCol = col;
        game.gameCanvas.keyPressed(FIRE);
    }

    // Play starts a new game; FIRE at the centre places the traps.
    static void newGameFired() throws Exception
    {
        choose("playCommand");
        // The first FIRE of a game is the one that places the traps, and test05 checks that the
        // fired tile stays safe.
        fireAt(5, 7);
    }

    static int count(boolean mines)
    {
        int n = 0;
        for(int r=0; r<mineField.ROWS; r++)
        {
            for(int c=0; c<mineField.COLS; c++)
            {
                // With mines true this counts traps; otherwise it counts uncovered tiles, whatever
                // they hold.
                n += (mines ? game.cells[r][c].isMine() : game.cells[r][c].isRevealed()) ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * Scans in row-major order and returns null when nothing matches, which is how winGame knows
     * every safe tile is open; flagged tiles are skipped, so repeated calls move past tiles
     * already flagged.
     */
    static int[] find(boolean mine, boolean revealed)
    {
        for(int r=0; r<mineField.ROWS; r++)
        {
            for(int c=0; c<mineField.COLS; c++)
            {
                if(game.cells[r][c].isMine() == mine && game.cells[r][c].isRevealed() == revealed
                    && !game.cells[r][c].isFlagged())
                {
                    return new int[]{r, c};
                }
            }
        }
        return null;
    }

    static int pixel(int x, int y)
    {
        // Paints the whole canvas into a 176 by 208 off-screen image, and the mask drops the alpha
        // byte so results compare with plain RGB values.
        Image screen = Image.createImage(176, 208);
        game.gameCanvas.paint(screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static void awaitClockStop() throws InterruptedException
    {
        // Up to 60 waits of 50 ms, about three seconds; unlike awaitCurrent it asserts nothing and
        // leaves the check to the caller.
        for(int i=0; i<60 && game.timer.running; i++)
        {
            Thread.sleep(50);
        }
    }

    @Test
    public void test01StartShowsSplashWithBestTimeAndCommands() throws Exception
    {
        awaitCurrent(game.gameCanvas);
        assertTrue(game.showingSplash);
        // 999 is the value reload also uses for an empty slot, so the table starts empty.
        assertEquals(999, game.scores[0]);
        assertTrue(canvasHas("startCommand") && canvasHas("helpCommand") && canvasHas("exitCommand"));
    }

    @Test
    public void test02HelpShowsTextAndReturnsToGame() throws Exception
    {
        choose("helpCommand");
        awaitCurrent(game.helpAlert);
        assertTrue(game.helpAlert.getString().startsWith("Look for the treasure"));
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(game.helpAlert)).commandAction(Alert.DISMISS_COMMAND, game.helpAlert);
        awaitCurrent(game.gameCanvas);
    }

    @Test
    public void test03StartShowsCoveredBoardAndFireOnSplashStartsToo() throws Exception
    {
        choose("startCommand");
        assertFalse(game.showingSplash);
        assertTrue(game.playing && !canvasHas("startCommand"));
        assertEquals(0, game.timer.getSeconds());
        // Traps left to mark is MINE_COUNT minus flags placed, so 30 with no flags.
        assertEquals(30, mineField.MINE_COUNT - game.flagCount);
        assertEquals(0, count(false));
        // FIRE on the splash starts a game and uncovers nothing
        game.showingSplash = true;
        game.gameCanvas.keyPressed(FIRE);
        assertTrue(game.playing && !game.showingSplash && game.firstMove);
        assertEquals(0, count(false));
    }

    @Test
    public void test04JoystickMovesOneTileAndStopsAtEdges() throws Exception
    {
        choose("playCommand");
        game.cursorRow = 0;
        game.cursorCol = 0;
        game.gameCanvas.keyPressed(UP);
        game.gameCanvas.keyPressed(LEFT);
        assertEquals(0, game.cursorRow);
        assertEquals(0, game.cursorCol);
        game.gameCanvas.keyPressed(DOWN);
        game.gameCanvas.keyPressed(RIGHT);
        assertEquals(1, game.cursorRow);
        assertEquals(1, game.cursorCol);
        // Twenty presses each way are more than the board needs, so the asserts check that the
        // cursor clamps at row 10 and column 14.
        for(int i=0; i<20; i++)
        {
            game.gameCanvas.keyPressed(DOWN);
            game.gameCanvas.keyPressed(RIGHT);
        }
        assertEquals(10, game.cursorRow);
        assertEquals(14, game.cursorCol);
    }

    @Test
    public void test05FirstFirePlacesTrapsStartsClockAndUncovers() throws Exception
    {
        newGameFired();
        assertEquals(30, count(true));
        assertTrue(game.cells[5][7].isRevealed() && !game.cells[5][7].isMine());
        assertTrue(game.timer.isAlive() && !game.firstMove);
    }

    @Test
    public void test05TrapsAreThirtyNeverOnFirstTileAndCountedByNeighbours()
    {
        // Each round fires first at (n % ROWS, n % COLS); for example n = 3 uses tile (3,3).
        for(int n=0; n<50; n++)
        {
            // startGame clears the board first, so each round's placeMines starts from an empty
            // grid without going through FIRE.
            game.startGame();
            game.placeMines(n % mineField.ROWS, n % mineField.COLS);
            assertEquals(30, count(true));
            assertFalse(game.cells[n % mineField.ROWS][n % mineField.COLS].isMine());
            for(int r=0; r<mineField.ROWS; r++)
            {
                for(int c=0; c<mineField.COLS; c++)
                {
                    int around = 0;
                    // The min and max clamp the 3 by 3 window at the edges, so a corner tile
                    // checks only its three neighbours; the tile itself is excluded in the sum.
                    for(int i=Math.max(r-1, 0); i<=Math.min(r+1, mineField.ROWS-1); i++)
                    {
                        for(int j=Math.max(c-1, 0); j<=Math.min(c+1, mineField.COLS-1); j++)
                        {
                            around += (i != r || j != c) && game.cells[i][j].isMine() ? 1 : 0;
                        }
                    }
                    assertEquals(around, game.cells[r][c].getAdjacentCount());
                }
            }
        }
    }

    @Test
    public void test05FloodFillOpensAreaAndCountsEachTileOnce() throws Exception
    {
        newGameFired();
        int opened = 0;
        for(int r=0; r<mineField.ROWS; r++)
        {
            for(int c=0; c<mineField.COLS; c++)
            {
                // A safe tile with count 0 has no trap beside it, so firing it must uncover its
                // whole window; tiles already opened by an earlier fill are fired again too.
                if(!game.cells[r][c].isMine() && game.cells[r][c].getAdjacentCount() == 0)
                {
                    fireAt(r, c);
                    opened++;
                    for(int i=Math.max(r-1, 0); i<=Math.min(r+1, mineField.ROWS-1); i++)
                    {
                        for(int j=Math.max(c-1, 0); j<=Math.min(c+1, mineField.COLS-1); j++)
                        {
                            assertTrue(game.cells[i][j].isRevealed());
                        }
                    }
                }
            }
        }
        assertTrue(opened > 0);
        // The game's running total must equal a fresh scan, which fails if the flood fill counted
        // any tile twice.
        assertEquals(count(false), game.revealedCount);
        assertFalse(game.lost);
    }

    @Test
    public void test06FlagKeysToggleFlagsUpToThirty() throws Exception
    {
        newGameFired();
        // The cursor is still on the uncovered start tile, which must not take a flag.
        game.gameCanvas.keyPressed(KEY1);
        assertFalse(game.cells[5][7].isFlagged());
        int[] tile = find(true, false);
        game.cursorRow = tile[0];
        game.cursorCol = tile[1];
        game.gameCanvas.keyPressed(KEY1);
        assertTrue(game.cells[tile[0]][tile[1]].isFlagged());
        assertEquals(29, mineField.MINE_COUNT - game.flagCount);
        // FIRE leaves a flagged trap covered
        game.gameCanvas.keyPressed(FIRE);
        assertFalse(game.cells[tile[0]][tile[1]].isRevealed() || game.lost);
        // KEY3 toggles too: pressed on the flagged trap it removes the flag and flagCount falls
        // back to 0.
        game.gameCanvas.keyPressed(KEY3);
        assertFalse(game.cells[tile[0]][tile[1]].isFlagged());
        assertEquals(0, game.flagCount);
        // find skips flagged tiles, so each press flags a new covered safe tile until 30 are
        // placed.
        for(int i=0; i<30; i++)
        {
            int[] covered = find(false, false);
            game.cursorRow = covered[0];
            game.cursorCol = covered[1];
            game.gameCanvas.keyPressed(KEY1);
        }
        // a 31st flag is refused
        game.cursorRow = tile[0];
        game.cursorCol = tile[1];
        game.gameCanvas.keyPressed(KEY1);
        assertEquals(30, game.flagCount);
        assertFalse(game.cells[tile[0]][tile[1]].isFlagged());
    }

    @Test
    public void test07ClockCountsSeconds() throws Exception
    {
        newGameFired();
        Thread.sleep(2500);
        // Asserts at least 2 rather than exactly, allowing for the delay before the clock's first
        // tick.
        assertTrue(game.timer.getSeconds() >= 2);
        assertFalse(game.lost);
    }

    @Test
    public void test07ClockAt999LosesTheGame() throws Exception
    {
        choose("playCommand");
        // Set before the first FIRE starts the clock thread, so one tick brings it to 999, the
        // value that loses.
        game.timer.seconds = 998;
        fireAt(5, 7);
        awaitClockStop();
        assertEquals(999, game.timer.getSeconds());
        assertTrue(game.lost && canvasHas("playCommand"));
    }

    @Test
    public void test08FireOnTrapLosesShowsTrapsAndStopsClock() throws Exception
    {
        newGameFired();
        int[] wrong = find(false, false);
        game.cursorRow = wrong[0];
        game.cursorCol = wrong[1];
        // Flagging a safe tile first gives the loss screen a wrong flag to draw.
        game.gameCanvas.keyPressed(KEY1);
        int[] trap = find(true, false);
        fireAt(trap[0], trap[1]);
        assertTrue(game.lost && game.cells[trap[0]][trap[1]].isRevealed() && canvasHas("playCommand"));
        int seconds = game.timer.getSeconds();
        // Waiting 1.2 s, longer than one tick, shows whether the clock has stopped.
        Thread.sleep(1200);
        assertEquals(seconds, game.timer.getSeconds());
        int[] hidden = find(true, false);
        // the trap, the wrong flag, the exploded trap and the dead face as the placeholders colour them
        assertEquals(0x202020, pixel(5+hidden[1]*11, 1+hidden[0]*11));
        assertEquals(0xFF00FF, pixel(5+wrong[1]*11, 1+wrong[0]*11));
        assertEquals(0xFF6000, pixel(5+trap[1]*11, 1+trap[0]*11));
        assertEquals(0xFFFF00, pixel(155, 126));
    }

    static void winGame(int bar) throws Exception
    {
        newGameFired();
        // The bar decides what follows the win: as test09 checks, 0 leads to the score table and
        // 999 to the name form.
        game.qualifyingScore = bar;
        int[] safe;
        while((safe = find(false, false)) != null)
        {
            assertFalse(game.gameWon);
            // gameWon must stay false until the last safe tile is opened.
            fireAt(safe[0], safe[1]);
        }
        assertTrue(game.gameWon && !game.timer.running && canvasHas("playCommand"));
    }

    @Test
    public void test09WinShowsChestThenAsksForNameOrShowsTable() throws Exception
    {
        // a time that does not beat the fifth stored time shows the table
        winGame(0);
        assertTrue(game.showingHighScores);
        winGame(999);
        // Read before the name form takes over the display.
        assertEquals(0xA06020, pixel(30, 30));
        awaitCurrent(game.highScoreForm);
    }

    static void record(int seconds, String name) throws Exception
    {
        // The game takes the stored time from the clock, so setting seconds here chooses the
        // recorded time.
        game.timer.seconds = seconds;
        game.nameField.setString(name);
        game.commandAction(game.okCommand, game.highScoreForm);
    }

    static void assertTable(int[] times, String[] names)
    {
        for(int i=0; i<5; i++)
        {
            assertEquals(times[i], game.scores[i]);
            assertEquals(names[i], game.names[i]);
        }
        // The fifth stored time is the bar a later win must beat.
        assertEquals(times[4], game.qualifyingScore);
    }

    // a new start: an empty table read back from the record store
    static void reload()
    {
        // Resetting to empty values means whatever loadScores leaves in the table came from the
        // record store.
        game.scores = new int[]{999, 999, 999, 999, 999};
        game.names = new String[5];
        game.scoreCount = 0;
        game.loadScores();
    }

    @Test
    public void test10OkStoresTimesInOrderAndNextStartReadsThemBack() throws Exception
    {
        reload();
        record(50, "cat");
        record(20, "ann");
        record(80, "dan");
        assertTrue(game.showingHighScores);
        awaitCurrent(game.gameCanvas);
        // Entered as 50, 20, 80, the times come back sorted ascending, with names moved alongside
        // and the unused slots left at 999 and null.
        int[] times = {20, 50, 80, 999, 999};
        String[] names = {"ann", "cat", "dan", null, null};
        assertTable(times, names);
        reload();
        assertTable(times, names);
        // a full table drops its slowest time, and the fifth time becomes the bar
        record(10, "bea");
        record(90, "eve");
        record(60, "fay");
        reload();
        assertTable(new int[]{10, 20, 50, 60, 80}, new String[]{"bea", "ann", "cat", "fay", "dan"});
    }

    @Test
    public void test12PlayStartsNewGameAfterLoss() throws Exception
    {
        newGameFired();
        int[] trap = find(true, false);
        fireAt(trap[0], trap[1]);
        choose("playCommand");
        // Play after a loss must clear the loss and score-table states and remove the Play command
        // again.
        assertFalse(game.lost || game.showingHighScores || canvasHas("playCommand"));
        assertTrue(game.firstMove);
        assertEquals(0, count(false));
        assertEquals(0, game.timer.getSeconds());
    }

    @Test
    public void test13ExitEndsTheMidlet() throws Exception
    {
        choose("exitCommand");
        // The host ends the MIDlet after commandAction returns, so this polls until the bridge
        // reports a different current MIDlet; being last by name, no later test needs the game.
        for(int i=0; i<100 && MIDletBridge.getCurrentMIDlet() == game; i++)
        {
            Thread.sleep(50);
        }
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
