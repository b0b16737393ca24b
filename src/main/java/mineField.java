/*
 * A minesweeper-style treasure game for a MIDP phone, on an 11 by 15 board with 30 mines. The
 * canvas turns key presses into cursor moves, reveals and flags on the shared cell grid. The first
 * reveal of a game places the mines away from the cursor tile and starts a one-second clock
 * thread. paint redraws everything from the midlet's fields: cells, cursor, counters and the
 * splash, playing, lost, won and high-score flags. A win either opens a name form or shows the
 * table of the five best times. Those times live in a record store that is rewritten whole after
 * each new entry. startGame must run before the board is used, and placeMines before revealCell.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class mineField extends MIDlet implements CommandListener
{
    /**
     * Counts whole seconds on its own thread while a game runs. The canvas reads the count for the
     * clock digits and as the winning time. The thread is started only by the first reveal of a
     * game.
     */
    public static class GameTimer extends Thread
    {
        private final mineField owner;
        /**
         * Loop condition for run. halt clears it and reset sets it again, and both are called from
         * other threads without synchronisation.
         */
        boolean running;
        int seconds;

        public GameTimer(mineField main)
        {
            owner = main;
            running = true;
            seconds = 0;
        }

        public void run()
        {
            while(running)
            {
                try
                {
                    // The clock ticks once per second and repaints from this thread, not the event
                    // thread. A clock halted during the sleep stops without counting that second.
                    this.sleep(1000);
                    if(!running) break;
                    seconds++;
                    owner.gameCanvas.refresh();
                }
                catch(Exception ex){}
                // When the count reaches 999, the clock stops itself and the game counts as lost.
                // The Play command then appears and the board shows the mines as after any loss.
                if(seconds == 999)
                {
                    running = false;
                    owner.lost = true;
                    owner.gameCanvas.addCommand(owner.playCommand);
                    owner.gameCanvas.refresh();
                }
            }
        }

        public void halt()
        {
            running = false;
        }

        public int getSeconds()
        {
            return seconds;
        }

        /**
         * Zeroes the count and re-arms the loop flag. It does not start the thread.
         */
        public void reset()
        {
            seconds = 0;
            running = true;
        }
    }

    /**
     * Loads every image into the owner's fields when built. It paints the splash, the board or the
     * score table from the owner's state and applies key presses to that state.
     */
    static class BoardCanvas extends Canvas
    {
        private final mineField owner;
        /**
         * Optional text drawn centred in a yellow box on every screen but the splash; null hides
         * it.
         */
        String message;

        BoardCanvas(mineField main)
        {
            owner = main;
            message = null;
            try
            {
                // The screen size is kept on the owner so paint can centre the message box.
                main.screenWidth = getWidth();
                main.screenHeight = getHeight();
                main.splashImage = Image.createImage("/mine-splash.png");
                main.backgroundImage = Image.createImage("/mine-bg.png");
                main.bombImage = Image.createImage("/mine-bomb.png");
                main.squareImage = Image.createImage("/mine-square.png");
                main.questionImage = Image.createImage("/mine-q.png");
                main.flagImage = Image.createImage("/mine-flag.png");
                main.boomImage = Image.createImage("/mine-boom.png");
                main.wrongImage = Image.createImage("/mine-wrong.png");
                main.deadImage = Image.createImage("/mine-dead.png");
                main.gameEndImage = Image.createImage("/mine-end.png");
                main.chestImage = Image.createImage("/mine-chest.png");
                main.digit1Image = Image.createImage("/1.png");
                main.digit2Image = Image.createImage("/2.png");
                main.digit3Image = Image.createImage("/3.png");
                main.digit4Image = Image.createImage("/4.png");
                main.digit5Image = Image.createImage("/5.png");
                main.digit6Image = Image.createImage("/6.png");
                main.digit7Image = Image.createImage("/7.png");
                main.digit8Image = Image.createImage("/8.png");
                main.digit9Image = Image.createImage("/9.png");
                main.digit0Image = Image.createImage("/0.png");
                main.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            }
            catch(IOException ex)
            {
                // An IOException ends the loading at the failing image, so that image and the ones
                // after it in this list stay null.
                System.out.println("ERROR: " + ex);
            }
        }

        public void setMessage(String s)
        {
            message = s;
            refresh();
        }

        public void clearMessage()
        {
            message = null;
            refresh();
        }

        /**
         * The splash is drawn alone. Otherwise the board is drawn while playing, then the score
         * table on top when showingHighScores is set, then any message box last.
         */
        public void paint(Graphics g)
        {
            g.setFont(owner.font);
            if(owner.showingSplash)
            {
                // Anchor 20 is TOP|LEFT (16 + 4), the anchor used for every image and string in
                // this canvas.
                g.drawImage(owner.splashImage, 0, 0, 20);
                g.setColor(WHITE);
                g.drawString("Best Time: " + Integer.toString(owner.scores[0]), 58, 130, 20);
            }
            else if(owner.playing)
            {
                // The background comes first. The clock follows as three digit images at x 67, 78
                // and 89, with leading zeros drawn as the 0 image. For 47 seconds that is 0, then
                // 47 % 100 / 10 = 4, then 47 % 10 = 7.
                g.drawImage(owner.backgroundImage, 0, 0, 20);

            //time
                if(owner.timer.getSeconds() < 100)
                {
                    g.drawImage(owner.digit0Image, 67, 124, 20);
                }
                else
                {
                    drawDigit(g, owner.timer.getSeconds() / 100, 67, 124);
                }
                if(owner.timer.getSeconds() < 10)
                {
                    g.drawImage(owner.digit0Image, 78, 124, 20);
                }
                else
                {
                    drawDigit(g, (owner.timer.getSeconds() % 100) / 10, 78, 124);
                }
                drawDigit(g, owner.timer.getSeconds() % 10, 89, 124);

            //mines
                if(MINE_COUNT - owner.flagCount < 10)
                {
                    // The mines-left value is MINE_COUNT minus flagCount, shown as two digits.
                    // Flagging stops at MINE_COUNT, so the value stays between 0 and 30. For
                    // example, 30 - 7 = 23 is drawn as 2 and 3.
                    g.drawImage(owner.digit0Image, 121, 124, 20);
                }
                else
                {
                    drawDigit(g, ((MINE_COUNT - owner.flagCount) % 100)/10, 121, 124);
                }
                drawDigit(g, ((MINE_COUNT - owner.flagCount) % 10), 132, 124);

                // Tiles are 11 pixels square. Column c starts at x 5+11c and row r at y 1+11r, so
                // row 2, column 3 is drawn at (38, 23).
                for(int r=0; r<ROWS; r++)
                {
                    for(int c=0; c<COLS; c++)
                    {
                        if(owner.cells[r][c].isRevealed())
                        {
                            if(owner.cells[r][c].isMine())
                            {
                                g.drawImage(owner.boomImage, 5+c*11, 1+r*11, 20);
                            }
                            else if(owner.cells[r][c].getAdjacentCount() != 0)
                            {
                                // Revealed tiles with mine neighbours show the count as text, 3
                                // pixels in from the tile's left edge. Revealed zero tiles get no
                                // image, so the background shows through.
                                drawNumber(g, owner.cells[r][c].getAdjacentCount(), 8+c*11, 1+r*11);
                            }
                        }
                        else
                        {
                            // A covered mine shows as a bomb after a loss even when it carries a
                            // flag. A flag on a non-mine shows as wrong only once the game is
                            // over.
                            if(owner.cells[r][c].isMine() && owner.lost && !owner.gameWon)
                            {
                                g.drawImage(owner.bombImage, 5+c*11, 1+r*11, 20);
                            }
                            else if(owner.cells[r][c].isFlagged() && !owner.cells[r][c].isMine() && owner.lost)
                            {
                                g.drawImage(owner.wrongImage, 5+c*11, 1+r*11, 20);
                            }
                            else
                            {
                                // The tile is covered here, so this test reduces to unflagged and
                                // not won, which draws a plain square. A flagged tile, or any
                                // covered tile after a win, draws a flag, which marks every
                                // remaining mine once the board is cleared.
                                if(!owner.cells[r][c].isFlagged() && (!owner.gameWon || owner.cells[r][c].isRevealed()))
                                {
                                    g.drawImage(owner.squareImage, 5+c*11, 1+r*11, 20);
                                }
                                else
                                {
                                    g.drawImage(owner.flagImage, 5+c*11, 1+r*11, 20);
                                }
                            }
                        }
                    }
                }
                // On a win the chest image is drawn through the DirectGraphics wrapper of g with
                // no transform (0).
                if(owner.gameWon)
                {
                    owner.directGraphics = DirectUtils.getDirectGraphics(g);
                    owner.directGraphics.drawImage(owner.chestImage, 26, 20, 20, 0);
                }

                // lost is also set after a win, so the red cursor stays on a win. Only a real loss
                // replaces it with the dead image. The cursor box sits one pixel above its tile,
                // at x 5+11c and y 11r.
                if(!owner.lost || owner.gameWon)
                {
                    g.setColor(RED);
                    g.drawRect(5+owner.cursorCol*11, owner.cursorRow*11, 11, 11);
                }
                else
                {
                    g.drawImage(owner.deadImage, 151, 122, 20);
                }
            }
            // The table covers the board with the end image. It lists only slots whose score is
            // not 999, the value of an empty slot, one line every 12 pixels from y 19.
            if(owner.showingHighScores)
            {
                g.drawImage(owner.gameEndImage, 0, 0, 20);
                g.setColor(WHITE);
                if(owner.gameWon)
                {
                    // The current time is printed only when the table follows a win.
                    g.drawString(Integer.toString(owner.timer.getSeconds()), 97, 106, 20);
                }
                for(int i=0; i<5; i++)
                {
                    if(owner.scores[i] != 999)
                    {
                        g.drawString((i+1) + "." + owner.names[i].toLowerCase(), 92, 19+(12*i), 20);
                        g.drawString(Integer.toString(owner.scores[i]), 140, 19+(12*i), 20);
                    }
                }
            }
            if(!owner.showingSplash)
            {
                if(message != null)
                {
                    // The box is centred horizontally at y 60, 3 pixels wider on the left than the
                    // text. The text sits 2 pixels lower than the box top.
                    int stringWidth = owner.font.stringWidth(message);
                    int fontHeight = owner.font.getHeight();
                    int x = (owner.screenWidth - stringWidth)/2;
                    g.setColor(YELLOW);
                    g.fillRect(x - 3, 60, stringWidth + 5, fontHeight + 2);
                    g.setColor(BLACK);
                    g.drawString(message, x, 62, 20);
                }
            }
        }

        /**
         * Picks the colour from the count in a cycle of four: 1 and 5 white, 2 and 6 green, 3 and
         * 7 red, 4 and 8 black. Any other value keeps the current colour.
         */
        public void drawNumber(Graphics g, int count, int x, int y)
        {
            switch(count)
            {
                case 1:
                case 5:
                    g.setColor(WHITE);
                    break;
                case 2:
                case 6:
                    g.setColor(GREEN);
                    break;
                case 3:
                case 7:
                    g.setColor(RED);
                    break;
                case 4:
                case 8:
                    g.setColor(BLACK);
                    break;
                default:
                    break;
            }
            g.drawString("" + count, x, y, 20);
        }

        /**
         * Maps 0 to 9 to the digit images. Callers pass values already reduced with / and %, so
         * they fall in that range, and any other value leaves digit null.
         */
        public void drawDigit(Graphics g, int count, int x, int y)
        {
            Image digit = null;
            switch(count)
            {
                case 0:
                    digit = owner.digit0Image;
                    break;
                case 1:
                    digit = owner.digit1Image;
                    break;
                case 2:
                    digit = owner.digit2Image;
                    break;
                case 3:
                    digit = owner.digit3Image;
                    break;
                case 4:
                    digit = owner.digit4Image;
                    break;
                case 5:
                    digit = owner.digit5Image;
                    break;
                case 6:
                    digit = owner.digit6Image;
                    break;
                case 7:
                    digit = owner.digit7Image;
                    break;
                case 8:
                    digit = owner.digit8Image;
                    break;
                case 9:
                    digit = owner.digit9Image;
                    break;
                default:
                    break;
            }
            g.drawImage(digit, x, y, 20);
            digit = null;
        }

        /**
         * repaint only queues a paint, and serviceRepaints blocks until it is done. The screen is
         * therefore current when this returns, including calls from the clock thread.
         */
        public void refresh()
        {
            repaint();
            serviceRepaints();
        }

        /**
         * The four directions move the cursor but clamp it to the board, and they repaint even at
         * an edge. FIRE starts a game from the splash or reveals the cursor tile. Keys 1 and 3
         * toggle a flag.
         */
        public void keyPressed(int keyCode)
        {
            boolean repaint = false;
            switch(getGameAction(keyCode))
            {
                case Canvas.RIGHT:
                    if(owner.cursorCol < COLS-1)
                    {
                        owner.cursorCol++;
                    }
                    repaint = true;
                    break;
                case Canvas.LEFT:
                    if(owner.cursorCol > 0)
                    {
                        owner.cursorCol--;
                    }
                    repaint = true;
                    break;
                case Canvas.UP:
                    if(owner.cursorRow > 0)
                    {
                        owner.cursorRow--;
                    }
                    repaint = true;
                    break;
                case Canvas.DOWN:
                    if(owner.cursorRow < ROWS-1)
                    {
                        owner.cursorRow++;
                    }
                    repaint = true;
                    break;
                case Canvas.FIRE:
                    // From the splash, FIRE only starts a game. The break keeps that first press
                    // from revealing a tile.
                    if(owner.showingSplash)
                    {
                        owner.showingSplash = false;
                        owner.playing = true;
                        repaint = true;
                        owner.startGame();
                        break;
                    }
                    // Mines are placed on the first reveal of each game, with the cursor tile
                    // excluded, so the first tile opened is never a mine. The clock starts at the
                    // same moment.
                    if(owner.firstMove)
                    {
                        owner.placeMines(owner.cursorRow, owner.cursorCol);
                        owner.firstMove = false;
                        owner.timer.start();
                    }
                    // Reveals are ignored once lost is set, which covers a loss and the end of a
                    // win, and on tiles already open.
                    if(!owner.lost && !owner.cells[owner.cursorRow][owner.cursorCol].isRevealed())
                    {
                        // Opening an unflagged mine loses at once and shows that mine as a blast.
                        // A flagged tile, mine or not, ignores FIRE.
                        if(owner.cells[owner.cursorRow][owner.cursorCol].isMine() && !owner.cells[owner.cursorRow][owner.cursorCol].isFlagged())
                        {
                            owner.lost = true;
                            owner.gameCanvas.addCommand(owner.playCommand);
                            owner.timer.halt();
                            owner.cells[owner.cursorRow][owner.cursorCol].setRevealed(true);
                        }
                        else if(!owner.cells[owner.cursorRow][owner.cursorCol].isFlagged())
                        {
                            owner.revealCell(owner.cursorRow, owner.cursorCol);
                            // The game is won when every non-mine tile is open: 11 × 15 − 30 = 135
                            // revealed tiles. A flagged non-mine stays covered, so it blocks the
                            // win until it is unflagged and opened.
                            if(owner.revealedCount >= (ROWS*COLS)-MINE_COUNT)
                            {
                                // The clock stops and the board with the chest is painted. The
                                // 4-second sleep then holds that view before Play is offered. lost
                                // is set so no further reveal is taken.
                                owner.gameWon = true;
                                owner.timer.halt();
                                owner.gameCanvas.refresh();
                                try
                                {
                                    Thread.sleep(4000);
                                }
                                catch(Exception ex)
                                {

                                }
                                owner.gameCanvas.addCommand(owner.playCommand);
                                owner.lost = true;
                                //save high score here
                                if(owner.timer.getSeconds() < owner.qualifyingScore)
                                {
                                    // Taken when the time beats qualifyingScore, the fifth-best
                                    // time. With fewer than five saved times that is 999, so any
                                    // finished time qualifies. Otherwise the table is shown
                                    // directly.
                                    owner.display.setCurrent(owner.highScoreForm);
                                }
                                else
                                {
                                    owner.showingHighScores = true;
                                }
                            }
                        }
                    }
                    repaint = true;
                    break;
                // Number keys reach this branch with no game action (0), or as GAME_A and GAME_B
                // on devices that map '1' and '3' to them. Keys 2, 4, 5, 6 and 8 usually map to
                // directions or FIRE, so only '1' and '3' are checked here by key name.
                case Canvas.GAME_A:
                // GAME_A and GAME_B fall through to the same key-name check as keys with no game
                // action.
                case Canvas.GAME_B:
                case 0:
                    // keys '1' and '3' toggle a flag on a covered tile
                    if(getKeyName(keyCode).startsWith("1") || getKeyName(keyCode).startsWith("3"))
                    {
                        // Flags apply only to covered tiles. Removing a flag always works, but
                        // adding one stops once flagCount reaches MINE_COUNT. This keeps the
                        // mines-left display from going below zero.
                        if(!owner.cells[owner.cursorRow][owner.cursorCol].isRevealed())
                        {
                            if(owner.cells[owner.cursorRow][owner.cursorCol].isFlagged())
                            {
                                owner.cells[owner.cursorRow][owner.cursorCol].setFlagged(false);
                                owner.flagCount--;
                            }
                            else
                            {
                                if(owner.flagCount < MINE_COUNT)
                                {
                                    owner.cells[owner.cursorRow][owner.cursorCol].setFlagged(true);
                                    owner.flagCount++;
                                }
                            }
                            repaint = true;
                        }
                    }
                    break;
                default:
                    break;
            }
            // Only presses that may have changed state trigger a blocking repaint.
            if(repaint)
            {
                refresh();
            }
            
        }
    }

    /**
     * One board tile. placeMines sets mine and adjacentCount directly from the outer class, and
     * the other fields change through the accessors. reset clears all four for a new game.
     */
    public class Cell
    {
        private boolean revealed = false;
        private boolean flagged = false;
        private boolean mine = false;
        /**
         * Number of mines among the up to eight neighbours, summed by placeMines. revealCell
         * spreads only from tiles where it is 0.
         */
        public int adjacentCount = 0;

        Cell()
        {
        }

        public boolean isRevealed()
        {
            return revealed;
        }

        public void setRevealed(boolean a)
        {
            revealed = a;
        }

        public boolean isMine()
        {
            return mine;
        }

        public boolean isFlagged()
        {
            return flagged;
        }

        public void setFlagged(boolean a)
        {
            flagged = a;
        }

        public int getAdjacentCount()
        {
            return adjacentCount;
        }

        public void reset()
        {
            revealed = false;
            flagged = false;
            mine = false;
            adjacentCount = 0;
        }
    }
    
    /**
     * These sizes build the cells array when the midlet is created and bound every loop over the
     * board.
     */
    public static int ROWS = 11;
    public static int COLS = 15;
    public static int MINE_COUNT = 30;

    Image unusedImage3;
    Image unusedImage0;
    Cell cells[][] = new Cell[ROWS][COLS];
    GameTimer timer;
    int revealedCount = 0;
    int flagCount = 0;
    /**
     * Best times in ascending order, with 999 marking an empty slot. The table and the save loop
     * skip such slots. names runs parallel, index for index.
     */
    int scores[] = {999, 999, 999, 999, 999};
    String names[] = new String[5];
    /**
     * Next insertion slot, used only while loading, and never above 4.
     */
    int scoreCount = 0;
    /**
     * Time a win must beat to enter the table. It is copied from scores[4] after loading or after
     * each new entry.
     */
    int qualifyingScore = 0;
    Display display;
    BoardCanvas gameCanvas;
    Alert helpAlert;
    Font font;
    RecordStore recordStore = null;
    /**
     * Name of the record store that holds one record per saved time.
     */
    public final String recordStoreName = "minefield";
    Form highScoreForm;
    TextField nameField;
    Command okCommand = new Command("Ok", Command.OK, 1);
    
    /**
     * Cursor tile, kept on the board by keyPressed. startGame does not move it, so a new game
     * begins where the last one ended.
     */
    int cursorCol = 0;
    int cursorRow = 0;
    /**
     * Stays true from startGame until the first reveal, which then places the mines.
     */
    boolean firstMove = true;
    int screenWidth = 0;
    int screenHeight = 0;
    private Command startCommand;
    private Command exitCommand;
    private Command playCommand;
    private Command helpCommand;
    public static final int NONE = -1;
    public static final int ONE = 1;
    public static final int TWO = 2;
    public static final int THREE = 3;
    public static final int FOUR = 4;
    public static final int FIVE = 5;
    public static final int SIX = 6;
    public static final int SEVEN = 7;
    Image unusedImage4;
    Image splashImage;
    Image backgroundImage;
    Image bombImage;
    Image squareImage;
    Image questionImage;
    Image flagImage;
    Image boomImage;
    Image wrongImage;
    Image deadImage;
    Image chestImage;
    Image numberIcon1;
    Image numberIcon2;
    Image numberIcon3;
    Image numberIcon4;
    Image numberIcon5;
    Image numberIcon6;
    Image digit1Image;
    Image digit2Image;
    Image digit3Image;
    Image digit4Image;
    Image digit5Image;
    Image digit6Image;
    Image digit7Image;
    Image digit8Image;
    Image digit9Image;
    Image digit0Image;
    /**
     * These flags decide what paint draws and which keys act. lost is set both by a loss and at
     * the end of a win, so gameWon tells the two apart.
     */
    boolean showingSplash = true;
    boolean playing = false;
    boolean lost = false;
    boolean showingHighScores = false;
    boolean unusedFlag = false;
    boolean gameWon = false;
    /**
     * Colours in 0xRRGGBB form for Graphics.setColor.
     */
    static int RED = 0xFF0000;
    static int GREEN = 0x00FF00;
    static int BLUE = 0x0000FF;
    static int YELLOW = 0xFFFF00;
    static int WHITE = 0xFFFFFF;
    static int BLACK = 0x000000;
    
    
    DirectGraphics directGraphics;
    Image gameEndImage;
    Image unusedImage1;

    /**
     * Builds the commands and the name form and loads saved times when the store opens. It then
     * creates the cells, the help alert and the canvas, which loads the images.
     */
    public mineField()
    {
        System.out.println("dev@mail.example");
        startCommand = new Command("Start", Command.SCREEN, 0);
        playCommand = new Command("Play", Command.SCREEN, 0);
        helpCommand = new Command("Help", Command.SCREEN, 0);
        exitCommand = new Command("Exit", Command.EXIT, 0);
        
        //high score form
        highScoreForm = new Form("High Score");
        // The name field takes up to 5 characters of any kind.
        nameField = new TextField("High Score", "", 5, TextField.ANY);
        highScoreForm.append(nameField);
        highScoreForm.addCommand(okCommand);
        highScoreForm.setCommandListener(this);
        
        //load high scores
        openRecordStore();
        // When the store cannot be opened, scores keep their 999 defaults and qualifyingScore
        // stays 0.
        if(recordStore != null)
        {
            loadScores();
        }
        // Every Cell object is created once here and reused. startGame only resets them.
        for(int row=0; row<ROWS; row++)
        {
            for(int col=0; col<COLS; col++)
            {
                cells[row][col] = new Cell();
            }
        }
        helpAlert = new Alert("Help");
        helpAlert.setString("Look for the treasure by uncovering all the tiles. Be careful of the booby trap, which will go off if you accidentally hit it.\n\nBy uncovering the tiles, it gives you a clue on where the booby traps are. Mark all the booby traps and you get the treasure.\n\n- To select tiles to uncover, just move the joystick to the left, right, up, or down.\n- To uncover the tiles simply press the joystick.\n- To mark the booby trap, press '1' or '3' on the keypad\n\nAlternatively, you can use keypads instead of joystick:\nLeft = '4'\nRight = '6'\nUp = '2'\nDown = '8'\nPress = '5'\n");
        display = Display.getDisplay(this);
        // The canvas is built after the display is known. Its constructor fills the image fields
        // and the font used by paint.
        gameCanvas = new BoardCanvas(this);
        gameCanvas.addCommand(startCommand);
        gameCanvas.addCommand(helpCommand);
        gameCanvas.addCommand(exitCommand);
        gameCanvas.setCommandListener(this);
    }

    // places the mines randomly, never on the given first-clicked cell
    public void placeMines(int row, int col)
    {
        // Each pass picks a random tile. A tile that already holds a mine, or the protected tile,
        // undoes the step of i, so exactly MINE_COUNT distinct mines are placed. The remainder of
        // nextInt has a magnitude below ROWS or COLS, so Math.abs gives a valid index.
        Random rand = new Random();
        for(int i=0; i<MINE_COUNT; i++)
        {
            int mineRow = Math.abs(rand.nextInt() % ROWS);
            int mineCol =  Math.abs(rand.nextInt() % COLS);
            if(cells[mineRow][mineCol].mine)
            {
                i--;
            }
            else
            {
                if(row == mineRow && col == mineCol)
                {
                    i--;
                }
                else
                {
                    // Each new mine adds one to every in-bounds neighbour's count. A mine at (0,
                    // 0) bumps only (0, 1), (1, 0) and (1, 1). Mines also count their mined
                    // neighbours, but paint shows a revealed mine as a blast and never as a
                    // number.
                    cells[mineRow][mineCol].mine = true;
                    if(mineRow>0 && mineCol>0)
                    {
                        cells[mineRow-1][mineCol-1].adjacentCount++;
                    }
                    if(mineRow>0)
                    {
                        cells[mineRow-1][mineCol].adjacentCount++;
                    }
                    if(mineRow>0 && mineCol<COLS-1)
                    {
                        cells[mineRow-1][mineCol+1].adjacentCount++;
                    }
                    if(mineCol>0)
                    {
                        cells[mineRow][mineCol-1].adjacentCount++;
                    }
                    if(mineCol<COLS-1)
                    {
                        cells[mineRow][mineCol+1].adjacentCount++;
                    }
                    if(mineRow<ROWS-1 && mineCol>0)
                    {
                        cells[mineRow+1][mineCol-1].adjacentCount++;
                    }
                    if(mineRow<ROWS-1)
                    {
                        cells[mineRow+1][mineCol].adjacentCount++;
                    }
                    if(mineRow<ROWS-1 && mineCol<COLS-1)
                    {
                        cells[mineRow+1][mineCol+1].adjacentCount++;
                    }
                }
            }
        }
    }

    // uncovers a cell; empty cells recursively uncover their neighbours
    int revealCell(int row, int col)
    {
        // Flagged tiles are never opened, even by the flood fill. The result is 1 for a flag, for
        // a tile already open and for a numbered tile, and 0 after a flood. The callers shown
        // ignore it.
        if(!cells[row][col].isFlagged())
        {
            // A mine or a tile with a count of 0 opens itself and recurses into each covered
            // in-bounds neighbour. Numbered tiles open alone, so a flood stops at the ring of
            // numbered tiles around an empty region.
            if(cells[row][col].mine || cells[row][col].adjacentCount == 0)
            {
                // The revealed check stops re-entry and keeps revealedCount at one per tile.
                // Recursion is bounded by the 165 tiles on the board.
                if(cells[row][col].isRevealed())
                {
                    return 1;
                }
                cells[row][col].setRevealed(true);
                revealedCount++;
                if(row > 0 && col > 0)
                {
                    if(!cells[row-1][col-1].isRevealed())
                    {
                        revealCell(row-1, col-1);
                    }
                }
                if(row > 0)
                {
                    if(!cells[row-1][col].isRevealed())
                    {
                        revealCell(row-1, col);
                    }
                }
                if(row > 0 && col < COLS-1)
                {
                    if(!cells[row-1][col+1].isRevealed())
                    {
                        revealCell(row-1, col+1);
                    }
                }
                if(col > 0)
                {
                    if(!cells[row][col-1].isRevealed())
                    {
                        revealCell(row, col-1);
                    }
                }
                if(col < COLS-1)
                {
                    if(!cells[row][col+1].isRevealed())
                    {
                        revealCell(row, col+1);
                    }
                }
                if(row < ROWS-1 && col > 0)
                {
                    if(!cells[row+1][col-1].isRevealed())
                    {
                        revealCell(row+1, col-1);
                    }
                }
                if(row < ROWS-1)
                {
                    if(!cells[row+1][col].isRevealed())
                    {
                        revealCell(row+1, col);
                    }
                }
                if(row < ROWS-1 && col < COLS-1)
                {
                    if(!cells[row+1][col+1].isRevealed())
                    {
                        revealCell(row+1, col+1);
                    }
                }
                return 0;
            }
            else
            {
                // A numbered tile is counted here without checking whether it is already open. The
                // callers test that before calling.
                cells[row][col].setRevealed(true);
                revealedCount++;
                return 1;
            }
        }
        else
        {
            return 1;
        }
    }

    /**
     * Help shows the alert whatever else happens. Start and Play both reset the board through
     * startGame, and Play also clears the end-of-game flags and removes itself. Ok stores the
     * entered name with the current time.
     */
    public void commandAction(Command c, Displayable d)
    {
        if(c == helpCommand)
        {
            display.setCurrent(helpAlert);
        }
        if(c == startCommand)
        {
            startGame();
        }
        else if(c == exitCommand)
        {
            notifyDestroyed();
        }
        else if(c == playCommand)
        {
            showingHighScores = false;
            lost = false;
            gameCanvas.removeCommand(playCommand);
            startGame();
        }
        else if(c == okCommand)
        {
            // The time goes into the first slot holding a slower time, and lower slots shift down
            // one, dropping the last. With {40, 55, 70, 999, 999} and 60 seconds, i is 2 and the
            // table becomes {40, 55, 60, 70, 999}. An equal time goes below the existing one,
            // because the test is strict.
            for(int i=0; i<5; i++)
            {
                if(timer.getSeconds() < scores[i])
                {
                    for(int j=4; j>i; j--)
                    {
                        scores[j] = scores[j-1];
                        names[j] = names[j-1];
                    }
                    scores[i] = timer.getSeconds();
                    names[i] = nameField.getString();
                    break;
                }
            }
            qualifyingScore = scores[4];
            //save high scores
            closeRecordStore();
            // A record store closes only after as many closeRecordStore calls as it had opens, and
            // deleteRecordStore fails on an open store. Any exception from an extra close is
            // caught and printed. The store is then recreated empty and refilled with one record
            // per filled slot in rank order.
            closeRecordStore();
            deleteRecordStore();
            openRecordStore();
            for(int i=0; i<5; i++)
            {
                if(scores[i] != 999)
                {
                    saveScore(scores[i], names[i]);
                }
            }
            // The table is painted on the canvas once the form is replaced by it.
            showingHighScores = true;
            display.setCurrent(gameCanvas);
        }
    }

    /**
     * Clears the display when the midlet is destroyed.
     */
    public void destroyApp(boolean unconditional)
    {
        display.setCurrent(null);
    }

    public void pauseApp()
    {
    }

    /**
     * Each start or resume makes the canvas current again, keeping whatever state it last had.
     */
    public void startApp()
        throws MIDletStateChangeException
    {
        display.setCurrent(gameCanvas);
    }

    /**
     * Maps 1 to 6 to the numberIcon fields and returns null for any other value.
     */
    public Image getNumberImage(int i)
    {
        switch(i)
        {
            case ONE:
                return numberIcon1;
            case TWO:
                return numberIcon2;
            case THREE:
                return numberIcon3;
            case FOUR:
                return numberIcon4;
            case FIVE:
                return numberIcon5;
            case SIX:
                return numberIcon6;
        }
        return null;
    }

    //RMS methods

    public void closeRecordStore()
    {
        // A null store, when opening failed, throws NullPointerException here, which is caught and
        // printed like any other close error.
        try
        {
            recordStore.closeRecordStore();
        }
        catch(Exception ex)
        {
            System.out.println("closeRMS: " + ex);
        }
    }

    public void deleteRecordStore()
    {
        // listRecordStores returns null when the suite owns no stores, so deletion is tried only
        // when some store exists.
        if(RecordStore.listRecordStores() != null)
        {
            try
            {
                RecordStore.deleteRecordStore(recordStoreName);
            }
            catch(Exception ex)
            {
                System.out.println("deleteRMS: " + ex);
            }
        }
    }

    public void openRecordStore()
    {
        try
        {
            // The true argument creates the store when it does not exist yet.
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
        }
        catch(Exception ex)
        {
            System.out.println("openRMS: " + ex);
        }
    }

    /**
     * Each record is an int time followed by a UTF string, the same order loadScores reads. A
     * write error is printed and whatever bytes were written are still stored.
     */
    public void saveScore(int score, String name)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try
        {
            dos.writeInt(score);
            dos.writeUTF(name);
        }
        catch (IOException ioe)
        {
            System.out.println("writeRMS (ioe): " + ioe);
        }
        catch (Exception e)
        {
            System.out.println("writeRMS (e): " + e);
        }
        byte[] record = baos.toByteArray();
        try
        {
            recordStore.addRecord(record, 0, record.length);
        }
        catch (RecordStoreException rse)
        {
            System.out.println("writeRMS (rse): " + rse);
        }
    }

    public void loadScores()
    {
        RecordEnumeration re = null;
        try
        {
            // With no filter and no comparator, the enumeration returns every record in an order
            // the store chooses.
            re = recordStore.enumerateRecords(null /*no filter*/,
                                                   null /*no comparator*/,
                                                   true /*keep updated*/);
        }
        catch(Exception ex)
        {

        }
        try
        {
            // A record too short for its fields ends in EOFException and is skipped without
            // touching the table.
            while(re.hasNextElement())
            {
                int id = re.nextRecordId();
                byte[] data = recordStore.getRecord(id);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);

                try
                {
                    int s = dis.readInt();
                    String n = dis.readUTF();
                    // The store may enumerate its records in any order, so each one is inserted
                    // by its time, best first, and slower entries move down one slot. scoreCount
                    // stops at 4, so a record beyond the fifth drops the one in slot 4.
                    int i = scoreCount;
                    for(; i>0 && scores[i-1]>s; i--)
                    {
                        scores[i] = scores[i-1];
                        names[i] = names[i-1];
                    }
                    scores[i] = s;
                    names[i] = n;
                    if(scoreCount < 4) scoreCount++;
                }
                catch(EOFException eofe)
                {
                }
            }
            // destroy removes the store listener that keeps the enumeration updated.
            re.destroy();
        }
        catch(RecordStoreException rse)
        {
        }
        catch(IOException ioe)
        {
        }
        // The fifth slot, 999 when fewer than five times were loaded, becomes the threshold a new
        // time must beat.
        qualifyingScore = scores[4];
    }

    /**
     * Removes Start, then resets the board and every game flag for a fresh round. The new clock is
     * not started here. A Java Thread can be started only once, so each game gets its own
     * GameTimer, and the first reveal starts it.
     */
    public void startGame()
    {
        gameCanvas.removeCommand(startCommand);
        timer = null;
        System.gc();
        timer = new GameTimer(this);
        // Cells are reset in place, which clears mines, counts, flags and reveals from the last
        // game.
        for(int row=0; row<ROWS; row++)
        {
            for(int col=0; col<COLS; col++)
            {
                cells[row][col].reset();
            }
        }
        showingSplash = false;
        playing = true;
        // Clearing lost and gameWon makes FIRE reveal tiles again and brings back the red cursor.
        lost = false;
        firstMove = true;
        gameWon = false;
        flagCount = 0;
        revealedCount = 0;
        timer.reset();
        gameCanvas.refresh();
    }
}
