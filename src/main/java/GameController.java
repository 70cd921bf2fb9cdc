/*
 * Keeps per-table best scores for the game and, when the online service is on, syncs them with a
 * web service over HTTP POST on a background thread. The localMode flag picks one of two flows. In
 * local mode, scores and a player name live in the record "ml", and showScreen and afterPrompt
 * drive the screens. In online mode, buildMenu and handleCommandResult drive menus, prompts and
 * server pages. The UI callbacks only set a requested screen in state[19] and the confirmed flag.
 * The next handleKey builds that screen or applies the confirmed choice. init must run first,
 * because it allocates the shared state and texts arrays.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Serves as both the game's listener and the Runnable for request threads. Every field except
 * localMode is static, so all instances share the same screen state, scores and request thread.
 */
public final class GameController implements GameListener, Runnable {
    // scores are kept on the device only when the online service is off
    private boolean localMode = !Storage.onlineEnabled;
    private static ScreenController screenController;
    private static GameScreen gameScreen;
    private static GameMIDlet midlet;
    /**
     * Soft commands of the screen now shown. Every screen builder removes them from gameScreen
     * before adding a new set.
     */
    private static Command[] commands;
    /**
     * Set by OK or FIRE and consumed by the next handleKey, which then applies the selection for
     * the screen recorded in state[18].
     */
    private static boolean confirmed;
    /**
     * One row per table from the midlet. Element 0 is the text id of the table title, and elements
     * 1 onward are text ids of column labels, so a table has length minus one columns.
     */
    private static int[][] tables;
    /**
     * Indexed [table][row][column] with two rows per table. Only row 0 is ever compared or shown.
     */
    private static int[][][] scores;
    /**
     * Slots used here: 0 table count, 1 column count, 2-5 numbers from the leaderboard reply, 6
     * report counter, 7 games played, 8 running total, 9 pending request, 12 reply status, 13
     * selected table, 14 prompt text id, 15 screen after a message, 16 return state, 17 Back
     * target, 18 screen shown, 19 screen requested, 20 exit code, 21-22 first and last board
     * requested.
     */
    private static int[] state;
    /**
     * Slots used here: 0 server message, 1 player name, 2 and 4 prompt answers, 3 string returned
     * by login (empty when not signed in), 5-7 and 12-13 fixed request fields, 10 server error
     * text, 11 body of the next text screen.
     */
    private static String[] texts;
    /**
     * The thread whose replies may be applied. Replacing it or setting it to null makes any older
     * run stop at its next loop check.
     */
    private static Thread networkThread;
    /**
     * When true, message screen 8 offers only OK, so the user cannot go back after an account was
     * created.
     */
    private static boolean accountCreated;
    /**
     * True shows the device's own scores. False shows the downloaded boards plus two extra menu
     * entries.
     */
    private static boolean localView = true;
    /**
     * Lets handleKey rebuild the screen. buildMenu clears it, and onCommand, onEnter,
     * handleCommandResult and the end of run set it again.
     */
    private static boolean menuReady = true;

    /**
     * Downloaded boards, indexed [board][entry][column]. Board state[0] is the extra board shown
     * after the per-table ones.
     */
    private static String[][][] leaderboard;
    /**
     * Per board: 0 entry count, 1 column count, 2 and 3 two numbers shown through text 172.
     */
    private static int[][] leaderboardInfo;
    /**
     * Player name per table and row, used only in local mode.
     */
    private static String[][] scoreNames = null;
    /**
     * Holds the values of the last local submission until they are inserted directly or after name
     * entry.
     */
    private static int[] pendingScore;
    /**
     * Starts at 2 for each local submission and drops to 1 when insertScore puts the new value on
     * top.
     */
    private static int rank;
    /**
     * Makes buildRankText add the rank line only once after a submission.
     */
    private static boolean rankPending;
    // service endpoints, indexed by the pending request in state[9]
    private static final String[] SERVICES = new String[]{"", "createAccount", "login", "reportStats", "getLeaderBoard", "createValidatedAccount", "findAccountByPhoneNumber"};
    private static final String SERVICE_URL = Storage.serverUrl + "services/hybrid/";

    /**
     * Must run before any other callback, because every other method indexes state and texts.
     * state[16] is the value later handed to setReturnState. Local mode loads or creates the
     * device record. Online mode sets up request fields and reads the saved state.
     */
    public final void init(GameMIDlet gameMIDlet, ScreenController controller, GameScreen screen) {
        midlet = gameMIDlet;
        screenController = controller;
        gameScreen = screen;
        state = new int[23];
        texts = new String[15];
        state[16] = 4;
        state[20] = 0;
        if (this.localMode) {
            this.loadData();
        } else {
            this.initGame();
        }
    }

    /**
     * Returns 1 when values[0] beats the stored top value of the table and 2 otherwise. In both
     * modes, state[13] is pointed at the table so the result screen shows it. In local mode,
     * values must not be longer than pendingScore.
     */
    public final int submitScore(int table, int[] values, String text) {
        if (this.localMode) {
            // The rank line is armed before insertScore, which lowers rank from 2 to 1 when it
            // puts the new value on top. Example: a stored 120 and a new 150 return 1, while a new
            // 120 returns 2.
            rankPending = true;
            rank = 2;
            for (int i = 0; i < values.length; i++) {
                pendingScore[i] = values[i];
            }
            state[13] = table;
            if (pendingScore[0] > scores[table][0][0]) {
                this.insertScore(pendingScore, "PLAYER");
                // Both branches request result screen 44, so the next handleKey shows the table
                // whether or not the score improved.
                state[19] = 44;
            } else {
                state[19] = 44;
            }
            return rank;
        } else {
            // Table -1 does not rank anything. It adds values[0] to the running total in state[8]
            // and counts one more game in state[7]. Both are sent with the next reportStats and
            // then reset.
            if (table == -1) {
                state[8] += values[0];
                state[7]++;
                this.saveState();
                return 1;
            }
            // Only row 0 is compared. When it is beaten, each of the state[1] columns moves row 0
            // into row 1 and writes values[j] into row 0, so values needs at least state[1]
            // entries.
            for (int i = 0; i < 1; i++) {
                if (values[0] > scores[table][i][0]) {
                    for (int j = 0; j < state[1]; j++) {
                        for (int k = 1; k > i; k--) {
                            scores[table][k][j] = scores[table][k - 1][j];
                        }
                        scores[table][i][j] = values[j];
                    }
                    this.saveState();
                    state[13] = table;
                    return i + 1;
                }
            }
            return 2;
        }
    }

    /**
     * Applies a pending screen change before routing the key, so a key press is what makes
     * requests from callbacks and from run() visible.
     */
    public final void handleKey(int keyCode, int action) {
        if (this.localMode) {
            if (state[19] != 0) {
                this.showScreen();
                state[19] = 0;
            }
            if (confirmed) {
                this.afterPrompt();
                confirmed = false;
                return;
            }
            screenController.handleKey(keyCode, action);
        } else {
            if (state[19] != 0 && menuReady) {
                // Locks on the same object as run(), so a menu is not rebuilt while a reply is
                // changing state and texts.
                synchronized (this) {
                    this.buildMenu();
                    state[19] = 0;
                }
            }
            if (confirmed) {
                this.handleCommandResult();
                confirmed = false;
                return;
            }
            screenController.handleKey(keyCode, action);
        }
    }

    /**
     * Acts only when buildMenu or showScreen has set exit code 1 or 2. It hands state[16] back to
     * the screen controller, then clears the code so the exit happens once.
     */
    public final void finishFrame() {
        if (this.localMode) {
            if (state[20] != 0) {
                screenController.setReturnState(2, state[16]);
                screenController.finish(state[20]);
                state[20] = 0;
            }
        } else if (state[20] != 0) {
            // Online mode also drops the downloaded boards, messages and soft commands, so nothing
            // from this feature stays referenced after leaving.
            leaderboard = null;
            texts[10] = null;
            texts[0] = null;
            if (commands != null) {
                for (int i = 0; i < commands.length; ++i) {
                    gameScreen.removeSoftCommand(commands[i]);
                }
            }
            commands = null;
            screenController.setReturnState(2, state[16]);
            screenController.finish(state[20]);
            state[20] = 0;
            System.gc();
        }
    }

    public final void paint(Graphics g, boolean force) {
        Renderer.paint(g);
    }

    public final void onCommand(Command command) {
        if (this.localMode) {
            // Local mode: Back or Cancel on name entry (46) goes to the screen controller, and
            // everywhere else returns to the Back target in state[17] on the next key. OK only
            // sets confirmed.
            switch (command.getCommandType()) {
                case Command.CANCEL:
                case Command.BACK:
                    if (state[18] == 46) {
                        screenController.handleCommand(command);
                    } else {
                        state[19] = state[17];
                    }
                    return;
                case Command.OK: {
                    confirmed = true;
                    return;
                }
            }
        } else {
            switch (command.getCommandType()) {
                case Command.BACK:
                    // Back resets the selected table to 0 so the next board view starts from the
                    // first table.
                    state[13] = 0;
                    state[19] = state[17];
                    break;
                case Command.CANCEL:
                    if (state[18] != -4 && state[18] != -5) {
                        // The request thread is not stopped. run() sees under the lock that it
                        // is no longer networkThread and discards the response instead of
                        // applying it.
                        networkThread = null;
                        state[19] = state[17];
                    } else {
                        screenController.handleCommand(command);
                    }
                    break;
                case Command.OK:
                    confirmed = true;
                    break;
                default:
                    break;
            }
            // Any command lets the next handleKey rebuild the screen.
            menuReady = true;
        }
    }

    /**
     * Setting 10 equal to 1 is a one-shot request from elsewhere, cleared here after it is taken.
     */
    public final void onEnter() {
        if (this.localMode) {
            if (Storage.getSetting(10) == 1) {
                rankPending = false;
                // Local mode opens the table selection, with rankPending cleared so no rank line
                // shows.
                state[19] = 45;
                Storage.setSetting(10, 0);
            }
        } else {
            if (Storage.getSetting(10) == 1) {
                state[16] = 4;
                state[19] = -1;
                Storage.setSetting(10, 0);
            } else if (texts[3].equals("")) {
                accountCreated = false;
                texts[11] = TextTable.getText(165);
                state[19] = 8;
                state[15] = -2;
            } else {
                state[9] = 3;
                this.startNetwork();
            }
            menuReady = true;
        }
    }

    public final void onKeyAction(int keyCode, int action) {
        if (this.localMode) {
            // The '5' key and the FIRE action both act as OK. In local mode
            // they confirm only on the table-selection screen (45). Screen 46 always gets raw keys
            // so typing works.
            if (keyCode != Canvas.KEY_NUM5 && action != Canvas.FIRE || state[18] == 46) {
                // Because && binds tighter than ||, this reads as: not OK key, or the name-entry
                // screen.
                screenController.handleKeyAction(keyCode, action);
            } else if (state[18] == 45) {
                confirmed = true;
            }
        } else if ((keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE) && state[18] != -4 && state[18] != -5) {
            confirmed = true;
        } else {
            screenController.handleKeyAction(keyCode, action);
        }
    }

    public final void onKeyUp(int keyCode, int action) {
    }

    /**
     * Table -1 gets a fresh one-element array with the running total. Any other table gets the
     * live row array, so a caller that writes into it changes the stored score.
     */
    public final int[] getScores(int table, int row) {
        return table == -1 ? new int[]{state[8]} : scores[table][row];
    }

    /**
     * The new thread becomes the owner at once, so any earlier run still waiting on the network
     * discards its reply.
     */
    private void startNetwork() {
        networkThread = new Thread(this);
        networkThread.start();
    }

    /**
     * Builds one entry per table from row 0 only. Example: two tables of one column with top
     * values 10 and 20 give
     * {"T-0":{"key":"T-0-C-0","order":"d","table":[{"T-0-C-0":[10]}]},"T-1":{...[{"T-1-C-0":[20]}]}}.
     */
    private String buildScoreJson() {
        StringBuffer stringBuffer = new StringBuffer("{");
        for (int i = 0; i < state[0]; i++) {
            if (i > 0) {
                stringBuffer.append(",");
            }
            stringBuffer.append("\"T-" + i + "\":{\"key\":\"T-" + i
                    + "-C-0\",\"order\":\"d\",\"table\":[");
            for (int j = 0; j < state[1]; j++) {
                if (j > 0) {
                    stringBuffer.append(",");
                }
                stringBuffer.append("{\"T-" + i + "-C-" + j + "\":["
                        + scores[i][0][j] + "]}");
            }
            stringBuffer.append("]}");
        }
        stringBuffer.append("}");
        return stringBuffer.toString();
    }

    /**
     * Sends the request named by state[9] and applies the reply, which sets state[9] to the next
     * request or to 0. Login-type replies (2, 5, 6) lead to reportStats (3), and that leads to
     * getLeaderBoard (4). Errors and account creation end the chain on a message screen, and the
     * board reply opens the board menu (-3).
     */
    public final void run() {
        HttpConnection connection = null;
        DataInputStream input = null;
        DataOutputStream output = null;
        ByteArrayOutputStream buffer = null;
        // Clearing the old server text means a failure without a new message shows an empty error
        // body.
        texts[10] = null;
        // Screen 3 is the waiting screen with a Cancel command, built on the next handleKey while
        // menuReady is true.
        state[19] = 3;
        // Input stays disabled while requests are in flight. The last run re-enables it after the
        // loop.
        gameScreen.setInputEnabled(false);
        // A run that Cancel left ends here, and a newer run keeps state[9] to itself.
        while (state[9] != 0 && networkThread == Thread.currentThread()) {
            try {
                connection = (HttpConnection) Connector.open(
                        SERVICE_URL + SERVICES[state[9]]);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                connection.setRequestProperty("Accept-Language", TextTable.getText(186));
                // The body is built in memory first so Content-Length can be set before the
                // connection's output stream is opened.
                buffer = new ByteArrayOutputStream();
                output = new DataOutputStream(buffer);
                // Every request starts with the same three strings: texts[12], the product id and
                // the MIDlet version. Request-specific fields follow.
                output.writeUTF(texts[12]);
                output.writeUTF(texts[6]);
                output.writeUTF(midlet.getAppProperty("MIDlet-Version"));
                switch (state[9]) {
                    case 1:
                    case 5:
                        output.writeUTF(texts[1]);
                        output.writeUTF(texts[2]);
                        output.writeUTF(TextTable.getText(186));
                        output.writeUTF(texts[7]);
                        output.writeUTF(texts[5]);
                        output.writeUTF(texts[13]);
                        break;
                    case 2:
                        output.writeUTF(texts[1]);
                        output.writeUTF(texts[4]);
                        output.writeUTF(texts[5]);
                        break;
                    case 3: {
                        output.writeUTF(texts[3]);
                        // reportStats sends the report counter, the games played and the total,
                        // then every table's top row as JSON.
                        output.writeInt(state[6]);
                        output.writeInt(state[7]);
                        output.writeInt(state[8]);
                        output.writeUTF(this.buildScoreJson());
                        break;
                    }
                    case 4:
                        output.writeUTF(texts[3]);
                        // getLeaderBoard asks for boards state[21] to state[22], which initGame
                        // sets to the first and last table.
                        output.writeInt(5);
                        output.writeInt(1);
                        output.writeInt(state[21]);
                        output.writeInt(state[22]);
                }
                try {
                    output.close();
                } catch (IOException e) {
                }
                connection.setRequestProperty("Content-Length", "" + buffer.toByteArray().length);
                output = connection.openDataOutputStream();
                output.write(buffer.toByteArray());
                try {
                    buffer.close();
                } catch (IOException e) {
                }
                try {
                    output.close();
                } catch (IOException e) {
                }
                input = connection.openDataInputStream();
                synchronized (this) {
                    if (networkThread == Thread.currentThread()) {
                        // Every reply starts with a status int, and 0 means success. Any other
                        // value is followed by an error message.
                        state[12] = input.readInt();
                        int row;
                        if (state[12] == 0) {
                            switch (state[9]) {
                                case 1:
                                    this.saveState();
                                    accountCreated = true;
                                    state[15] = -1;
                                    state[19] = 8;
                                    texts[11] = TextTable.format(163, new String[]{texts[1]});
                                    state[9] = 0;
                                    break;
                                case 2:
                                case 5:
                                case 6:
                                    // A successful sign-in stores the returned string and sets the
                                    // report counter to 1, then chains straight into reportStats.
                                    state[6] = 1;
                                    texts[3] = input.readUTF();
                                    this.saveState();
                                    state[9] = 3;
                                    break;
                                case 3:
                                    // Games and total are cleared only after the server accepted
                                    // them, so a failed report keeps them for the next attempt.
                                    state[7] = 0;
                                    state[8] = 0;
                                    state[6]++;
                                    this.saveState();
                                    state[9] = 4;
                                    break;
                                case 4:
                                    // Reply layout: message, four ints, then boards, each preceded
                                    // by true. A board has an entry count, a column count, the two
                                    // numbers for text 172 (the one for slot 3 first), then
                                    // entries × columns strings.
                                    texts[0] = input.readUTF();
                                    state[5] = input.readInt();
                                    state[4] = input.readInt();
                                    state[2] = input.readInt();
                                    state[3] = input.readInt();
                                    row = 0;
                                    // Sized for state[0]+1 boards of 6 entries and state[1]+2
                                    // columns. A larger count from the server throws, and the
                                    // catch below then shows the error screen.
                                    leaderboard = new String[state[0] + 1][6][state[1] + 2];
                                    while (input.readBoolean()) {
                                        leaderboardInfo[row][0] = input.readInt();
                                        leaderboardInfo[row][1] = input.readInt();
                                        leaderboardInfo[row][3] = input.readInt();
                                        leaderboardInfo[row][2] = input.readInt();
                                        for (int entry = 0; entry < leaderboardInfo[row][0]; ++entry) {
                                            for (int column = 0; column < leaderboardInfo[row][1]; ++column) {
                                                leaderboard[row][entry][column] = input.readUTF();
                                            }
                                        }
                                        ++row;
                                    }
                                    this.saveState();
                                    localView = false;
                                    state[19] = -3;
                                    state[9] = 0;
                                    break;
                                default:
                                    state[9] = 0;
                                    break;
                            }
                        } else {
                            texts[10] = input.readUTF();
                            // Statuses 100 and 200 also wipe the stored login string and the slot
                            // 4 answer. The next visit then starts from the account prompts.
                            if (state[12] == 100 || state[12] == 200) {
                                texts[3] = "";
                                texts[4] = "";
                                this.saveState();
                            }
                            state[19] = 7;
                            texts[11] = texts[10];
                            state[9] = 0;
                        }
                    }
                }
            } catch (Exception e) {
                synchronized (this) {
                    // A run that Cancel left shows no error and leaves state[9] to a newer run.
                    if (networkThread == Thread.currentThread()) {
                        state[19] = 7;
                        texts[11] = texts[10];
                        state[9] = 0;
                    }
                }
            }

            try {
                // input or connection can still be null if the request failed early. The exception
                // from closing them is ignored.
                input.close();
            } catch (Exception e) {
            }

            input = null;

            try {
                connection.close();
            } catch (Exception e) {
            }

            connection = null;
        }

        // Only the last owner, or a run whose owner was cancelled, turns input back on. A newer
        // run keeps input off until it finishes.
        if (networkThread == null || networkThread == Thread.currentThread()) {
            gameScreen.setInputEnabled(true);
            menuReady = true;
            Renderer.reset(0);
            networkThread = null;
        }
        System.gc();
    }

    /**
     * Sets defaults for the online request fields and sizes the arrays from the midlet's tables.
     * loadState then overwrites counters, strings and scores if the record can be read, and the
     * defaults stay if it cannot.
     */
    private void initGame() {
        texts[0] = "";
        texts[11] = "";
        texts[3] = "";
        texts[1] = "";
        texts[12] = "76";
        texts[13] = "yes";
        texts[5] = "" + Storage.clientId;
        texts[6] = "" + Storage.productId;
        texts[7] = TextTable.getText(186) + "-" + TextTable.getText(187);
        tables = midlet.getScoreTables();
        state[0] = tables.length;
        // One less than the row length, because element 0 of each table row is its title id.
        state[1] = tables[0].length - 1;
        scores = new int[state[0]][2][state[1]];
        // One more board than tables, for the extra board at index state[0].
        leaderboardInfo = new int[state[0] + 1][4];
        state[21] = 0;
        state[22] = state[0] - 1;
        this.loadState();
    }

    /**
     * Turns the requested screen in state[19] into soft commands and renderer content. It sets the
     * Back target in state[17], records the shown screen in state[18], and blocks further rebuilds
     * until a command arrives. Screens 1 and 2 only set the exit code that finishFrame acts on.
     */
    private void buildMenu() {
        if (commands != null) {
            for (int i = 0; i < commands.length; ++i) {
                gameScreen.removeSoftCommand(commands[i]);
            }
        }

        commands = null;
        int titleId = 0;
        switch (state[19]) {
            case 1:
                state[20] = 1;
                break;
            case 2:
                state[20] = 2;
                break;
            case 3:
                titleId = 155;
                texts[11] = TextTable.getText(156);
                state[17] = -1;
                commands = new Command[]{new Command(TextTable.getText(10), Command.CANCEL, 1)};
                break;
            case 4:
                titleId = this.getTitleId();
                texts[11] = this.buildTableText();
                // A single table in local view has nothing to step through, so only Back is
                // offered. Otherwise OK steps to the next table and Back returns to the board menu
                // (-3).
                if (state[0] <= 1 && localView) {
                    commands = new Command[]{new Command(TextTable.getText(9), Command.BACK, 1)};
                    state[17] = -1;
                } else {
                    commands = new Command[]{new Command(TextTable.getText(177), Command.OK, 1), new Command(TextTable.getText(9), Command.BACK, 1)};
                    state[17] = -3;
                }
                break;
            case 5:
                titleId = 173;
                state[17] = -1;
                texts[11] = TextTable.getText(174);
                commands = new Command[]{new Command(TextTable.getText(7), Command.OK, 1), new Command(TextTable.getText(9), Command.BACK, 1)};
                break;
            case 6:
                titleId = 152;
                texts[11] = TextTable.format(153, new String[]{TextTable.getText(0)});
                commands = new Command[]{new Command(TextTable.getText(9), Command.BACK, 1)};
                state[17] = -1;
                break;
            case 7:
                titleId = 157;
                if (texts[11] == null) {
                    texts[11] = "";
                }
                texts[11] = TextTable.getText(158) + "\\n\\n" + texts[11];
                state[17] = -1;
                commands = new Command[]{new Command(TextTable.getText(9), Command.BACK, 1)};
                break;
            case 8:
                titleId = 164;
                state[17] = 2;
                if (accountCreated) {
                    commands = new Command[]{new Command(TextTable.getText(7), Command.OK, 1)};
                } else {
                    commands = new Command[]{new Command(TextTable.getText(7), Command.OK, 1), new Command(TextTable.getText(9), Command.BACK, 1)};
                }
                break;
            case -4:
                Renderer.setupText(null, TextTable.getText(state[14]), 0, 0, 0, -1, -1, null);
                commands = new Command[]{new Command(TextTable.getText(7), Command.OK, 1), new Command(TextTable.getText(9), Command.BACK, 1)};
                // Prompts 159 and 160 start with the current name. Prompt 182 starts with text 181
                // plus Storage.inputPrefix. Other prompts start empty.
                if (state[14] != 159 && state[14] != 160) {
                    if (state[14] == 182) {
                        Storage.setInputText(0, TextTable.getText(181) + (Storage.inputPrefix == null ? "" : Storage.inputPrefix));
                        screenController.setupScreen(3, 1, commands);
                    } else {
                        Storage.setInputText(0, "");
                        screenController.setupScreen(3, 1, commands);
                    }
                } else {
                    Storage.setInputText(0, texts[1]);
                    screenController.setupScreen(3, 0, commands);
                }

                state[17] = -1;
                break;
            case -3: {
                // The online view adds two entries after the tables, at indices state[0] and
                // state[0]+1. These match the cases in getTitleId and buildTableText.
                int len = localView ? state[0] : state[0] + 2;
                commands = new Command[]{new Command(TextTable.getText(6), Command.OK, 1), new Command(TextTable.getText(9), Command.BACK, 1)};
                Renderer.setMenu(len, null, TextTable.getText(148), 0, 0, 0, -1, -1, Storage.menuStyle);

                for (int i = 0; i < state[0]; ++i) {
                    Renderer.setItem(i, null, TextTable.getText(tables[i][0]), 0);
                }

                if (!localView) {
                    Renderer.setItem(state[0], null, TextTable.getText(175), 0);
                    Renderer.setItem(state[0] + 1, null, TextTable.getText(176), 0);
                }

                screenController.setupScreen(0, len, commands);
                // Starts the menu result at the current table.
                Storage.menuResult = state[13];
                state[17] = -1;
                break;
            }
            case -2:
                commands = new Command[]{new Command(TextTable.getText(6), Command.OK, 1), new Command(TextTable.getText(9), Command.BACK, 1)};
                Renderer.setMenu(2, null, TextTable.getText(148), 0, 0, 0, -1, -1, null);
                Renderer.setItem(0, null, TextTable.getText(166), 0);
                Renderer.setItem(1, null, TextTable.getText(167), 0);
                screenController.setupScreen(0, 2, commands);
                Storage.menuResult = 0;
                state[17] = -1;
                break;
            case -1: {
                // When not signed in, len is 3, and the last setItem overwrites entry 2 with text
                // 152. The menu then has three entries, and selecting 2 goes to screen 6.
                int len = !texts[3].equals("") ? 4 : 3;
                commands = new Command[]{new Command(TextTable.getText(6), Command.OK, 1), new Command(TextTable.getText(9), Command.BACK, 1)};
                Renderer.setMenu(len, null, TextTable.getText(148), 0, 0, 0, -1, -1, Storage.menuStyle);
                Renderer.setItem(0, null, TextTable.getText(149), 0);
                Renderer.setItem(1, null, TextTable.getText(151), 0);
                Renderer.setItem(2, null, TextTable.getText(154) + " (" + texts[1] + ")", 0);
                Renderer.setItem(len - 1, null, TextTable.getText(152), 0);
                screenController.setupScreen(0, len, commands);
                Storage.menuResult = 0;
                state[17] = 2;
            }
        }

        // Negative screens set up their own menu or prompt. Other screens except 2 become a titled
        // text screen with texts[11] as body.
        if (state[19] < 0) {
            Renderer.reset(0);
        } else if (state[19] != 2) {
            screenController.setupScreen(1, 1, commands);
            Renderer.setupText(null, TextTable.getText(titleId), 0, 0, 0, -1, -1, null);
            Renderer.setText(texts[11]);
        }

        // The body is cleared once used, so the next text screen does not show stale text unless
        // it is set again.
        texts[11] = "";
        state[18] = state[19];
        menuReady = false;
    }

    /**
     * Applies OK for the screen in state[18], using Storage.menuResult as the selected entry.
     */
    private void handleCommandResult() {
        int selected = Storage.menuResult;
        switch (state[18]) {
            case -4:
                switch (state[14]) {
                    // Prompt chains: 160 stores the name and asks 182, whose answer goes to
                    // texts[2] and starts createAccount. 159 stores the name and asks 161, whose
                    // answer goes to texts[4] and starts login.
                    case 160:
                        GameController.texts[1] = Storage.getInputText(0);
                        state[19] = -4;
                        state[14] = 182;
                        break;
                    case 159:
                        GameController.texts[1] = Storage.getInputText(0);
                        state[19] = -4;
                        state[14] = 161;
                        break;
                    case 161:
                        GameController.texts[4] = Storage.getInputText(0);
                        state[9] = 2;
                        this.startNetwork();
                        break;
                    case 182:
                        GameController.texts[2] = Storage.getInputText(0);
                        state[9] = 1;
                        this.startNetwork();
                }
                break;
            case -3:
                state[19] = 4;
                state[13] = selected;
                break;
            case -2:
                if (selected == 1) {
                    state[19] = 8;
                    GameController.texts[11] = TextTable.getText(171);
                    state[15] = -4;
                    state[14] = 159;
                } else {
                    // Starting a new account first clears the stored login strings and counter and
                    // saves them, then shows message 183 before prompt 160.
                    state[6] = 0;
                    GameController.texts[4] = "";
                    GameController.texts[3] = "";
                    GameController.texts[2] = "";
                    this.saveState();
                    state[19] = 8;
                    GameController.texts[11] = TextTable.getText(183);
                    state[15] = -4;
                    state[14] = 160;
                }
                break;
            case -1:
                if (selected == 0) {
                    localView = true;
                    if (state[0] > 1) {
                        state[19] = -3;
                    } else {
                        state[19] = 4;
                    }
                } else if (selected == 1) {
                    if (GameController.texts[3].equals("")) {
                        accountCreated = false;
                        GameController.texts[11] = TextTable.getText(165);
                        state[19] = 8;
                        state[15] = -2;
                    } else {
                        state[9] = 3;
                        this.startNetwork();
                    }
                } else if (selected == 2 && !GameController.texts[3].equals("")) {
                    state[19] = 5;
                } else {
                    state[19] = 6;
                }
                break;
            case 4:
                // Steps to the next board and wraps. Example: with 3 tables online, state[13] goes
                // 0, 1, 2, 3, 4 and then back to 0. In local view it goes 0, 1, 2 and back to 0.
                ++state[13];
                if (state[13] >= state[0] && localView || state[13] >= state[0] + 2) {
                    state[13] = 0;
                }

                state[19] = 4;
                break;
            case 5:
                // Confirming screen 5 signs out: the counter and login strings are cleared and
                // saved, then the main menu returns.
                state[6] = 0;
                GameController.texts[4] = "";
                GameController.texts[3] = "";
                this.saveState();
                state[19] = -1;
                break;
            case 8:
                // Message screen 8 moves on to the screen its opener put in state[15].
                state[19] = state[15];
        }

        menuReady = true;
    }

    private int getTitleId() {
        // Index below the table count gives the table's own title. Index state[0] gives 175, and
        // anything above gives 176.
        return state[13] < state[0] ? tables[state[13]][0] : (state[13] == state[0] ? 175 : 176);
    }

    /**
     * Builds the body of screen 4 for the selected index in state[13]. It shows the device's top
     * row in local view, a downloaded board in online view, or the profile page for the last
     * index.
     */
    private String buildTableText() {
        StringBuffer text = new StringBuffer("");
        if (localView) {
            for (int row = 0; row < 1; ++row) {
                for (int column = 0; column < state[1]; ++column) {
                    text.append(" ");
                    text.append(midlet.formatValue(state[13], column, scores[state[13]][row][column]));
                    text.append(" ");
                }
                text.append("\\n");
            }
            if (state[1] > 1) {
                text.append("\\n");
                text.append(TextTable.getText(178));
                text.append("\\n");

                for (int column = 1; column <= state[1]; ++column) {
                    text.append("  ");
                    text.append(TextTable.getText(tables[state[13]][column]));
                }
            }

            text.append("\\n\\n");
            text.append(TextTable.getText(168));
            text.append(": ");
            // The local view ends with the running total of games that were not ranked.
            text.append(state[8]);
        } else {
            if (state[13] < state[0]) {
                int entry;
                int column;
                for (entry = 0; entry < leaderboardInfo[state[13]][0]; ++entry) {
                    // Each entry shows its first two strings joined by ". " and ": ", then the
                    // remaining columns. Numeric ones go through formatValue, and text that does
                    // not parse is shown as it came.
                    text.append(leaderboard[state[13]][entry][0]);
                    text.append(". ");
                    text.append(leaderboard[state[13]][entry][1]);
                    text.append(": ");

                    for (column = 2; column < leaderboardInfo[state[13]][1]; ++column) {
                        try {
                            text.append(midlet.formatValue(state[13], column, Integer.parseInt(leaderboard[state[13]][entry][column])));
                        } catch (NumberFormatException e) {
                            text.append(leaderboard[state[13]][entry][column]);
                        }
                    }

                    text.append("\\n");
                }

                if (state[1] > 1) {
                    text.append(TextTable.getText(178));
                    text.append("\\n");
                    for (entry = 1; entry <= state[1]; ++entry) {
                        text.append("  ");
                        text.append(TextTable.getText(tables[state[13]][entry]));
                    }
                }

                text.append("\\n\\n");
                text.append(TextTable.format(172, new String[]{"" + leaderboardInfo[state[13]][2], "" + leaderboardInfo[state[13]][3]}));
                text.append("\\n\\n");
                text.append(texts[0]);
            } else if (state[13] == state[0]) {
                int entry;
                for (entry = 0; entry < leaderboardInfo[state[13]][0]; ++entry) {
                    text.append(leaderboard[state[13]][entry][0]);
                    text.append(". ");
                    text.append(leaderboard[state[13]][entry][1]);
                    text.append(": ");

                    for (int column = 2; column < leaderboardInfo[state[13]][1]; ++column) {
                        try {
                            text.append(midlet.formatValue(state[13], column, Integer.parseInt(leaderboard[state[13]][entry][column])));
                        } catch (NumberFormatException e) {
                            text.append(leaderboard[state[13]][entry][column]);
                        }
                    }
                    text.append("\\n");
                }
                text.append("\\n");
                text.append(TextTable.format(172, new String[]{"" + leaderboardInfo[state[13]][2], "" + leaderboardInfo[state[13]][3]}));
                text.append("\\n\\n");
                text.append(texts[0]);
            } else {
                // The last index shows the player name, the two numbers read into state[5] and
                // state[4], and the server message.
                text.append(TextTable.getText(179));
                text.append(": ");
                text.append(texts[1]);
                text.append("\\n\\n");
                text.append(TextTable.getText(0));
                text.append(" ");
                text.append(TextTable.getText(169));
                text.append(": ");
                text.append(state[5]);
                text.append("\\n");
                text.append(TextTable.getText(170));
                text.append(": ");
                text.append(state[4]);
                text.append("\\n\\n");
                text.append(texts[0]);
            }
        }

        return text.toString();
    }

    /**
     * Local mode only. Every table gets at least one column, even when its row has only a title
     * id.
     */
    private void loadData() {
        tables = midlet.getScoreTables();
        scoreNames = new String[tables.length][2];
        int columns = tables[0].length - 1;

        if (columns == 0) {
            columns = 1;
        }

        pendingScore = new int[columns];
        scores = new int[tables.length][2][columns];

        try {
            // Opening the record acts as a probe. Null means no record yet, so every name is set
            // to "PLAYER", every score to 0, and that is saved. Otherwise the probe is closed and
            // loadState reads the record.
            DataInputStream input = Storage.openInput("ml");
            if (input == null) {
                Storage.close();
                texts[1] = "PLAYER";

                for (int table = 0; table < scores.length; ++table) {
                    for (int row = 0; row < scores[table].length; ++row) {
                        scoreNames[table][row] = "PLAYER";

                        for (int column = 0; column < scores[table][row].length; ++column) {
                            scores[table][row][column] = 0;
                        }
                    }
                }

                this.saveState();
                return;
            }

            input.close();
            Storage.close();
            this.loadState();
        } catch (Exception e) {
        }
    }

    /**
     * Builds the local mode screen requested in state[19], sets the Back target, and records it in
     * state[18]. Screens 1 and 2 only set the exit code.
     */
    private void showScreen() {
        if (commands != null) {
            for (int i = 0; i < commands.length; ++i) {
                gameScreen.removeSoftCommand(commands[i]);
            }

            commands = null;
        }

        if (state[19] == 45) {
            if (tables.length != 1) {
                int count = tables.length;
                Renderer.setMenu(count, null, TextTable.getText(201), 0, 0, 0, -1, -1, null);
                for (int i = 0; i < count; ++i) {
                    Renderer.setItem(i, null, TextTable.getText(tables[i][0]), 0);
                }

                state[17] = 2;
                commands = new Command[]{new Command(TextTable.getText(6), Command.OK, 1), new Command(TextTable.getText(9), Command.BACK, 1)};
                screenController.setupScreen(0, count, commands);
            } else {
                // With a single table there is nothing to choose, so it jumps straight to result
                // screen 42 for table 0 through one recursive call.
                state[13] = 0;
                state[19] = 42;
                this.showScreen();
            }

        } else if (state[19] == 46) {
            Renderer.setupText(null, TextTable.getText(203), 0, 0, 0, -1, -1, null);
            Storage.setInputText(0, texts[1]);
            commands = new Command[]{new Command(TextTable.getText(7), Command.OK, 1)};
            screenController.setupScreen(3, 0, commands);
        } else if (state[19] == 42) {
            state[17] = 2;
            Renderer.setupText(null, TextTable.getText(tables[state[13]][0]), 0, 0, 0, -1, -1, "");
            Renderer.setText(this.buildRankText());
            commands = new Command[]{new Command(TextTable.getText(9), Command.BACK, 1)};
            screenController.setupScreen(1, 1, commands);
        } else if (state[19] == 44) {
            state[17] = 2;
            Renderer.setupText(null, TextTable.getText(tables[state[13]][0]), 0, 0, 0, -1, -1, "");
            Renderer.setText(this.buildRankText());
            commands = new Command[]{new Command(TextTable.getText(9), Command.BACK, 1)};
            screenController.setupScreen(1, 1, commands);
        }
        // Back from a table shown via the selection returns to the selection when there are
        // several tables. Otherwise it leaves through 2.
        if (state[19] == 42) {
            if (tables.length != 1) {
                state[17] = 45;
            } else {
                state[17] = 2;
            }
        }
        if (state[19] == 2) {
            state[20] = 2;
        }
        if (state[19] == 1) {
            state[20] = 1;
        }
        state[18] = state[19];
    }

    /**
     * Local mode OK handling. Selection 45 shows the chosen table. Name entry 46 stores the typed
     * name and inserts the pending score under it. Other screens do nothing.
     */
    private void afterPrompt() {
        int selected = Storage.menuResult;
        switch (state[18]) {
            case 45:
                state[13] = selected;
                state[19] = 42;
                break;
            case 46: {
                state[19] = 44;
                GameController.texts[1] = Storage.getInputText(0);
                this.insertScore(pendingScore, GameController.texts[1]);
                break;
            }
            default:
        }
    }

    /**
     * Adds the rank line once after a submission: text 196 with the rank when it is 1, otherwise
     * text 197 with "1". Then come column labels for tables with more than one column, and the top
     * row's formatted values.
     */
    private String buildRankText() {
        StringBuffer text = new StringBuffer();
        if (rank <= 1 && rankPending) {
            text.append(TextTable.format(196, new String[]{"" + rank}) + "\\n");
        } else if (rankPending) {
            text.append(TextTable.format(197, new String[]{"1"}) + "\\n");
        }

        if (tables[state[13]].length > 2) {
            text.append("  ");
            for (int column = 1; column < tables[state[13]].length; ++column) {
                text.append(TextTable.getText(tables[state[13]][column]) + "  ");
            }

            text.append("\\n");
        }

        for (int row = 0; row < 1; ++row) {
            for (int column = 0; column < scores[state[13]][row].length; ++column) {
                text.append("  " + midlet.formatValue(state[13], column, scores[state[13]][row][column]));
            }

            if (row < 0) {
                text.append("\\n");
            }
        }

        rankPending = false;
        return text.toString();
    }

    /**
     * Works on the table in state[13]. A value above the top moves the old top row and name to row
     * 1, lowers rank, and puts the new row on top. Otherwise the new row goes into row 1 and rank
     * stays.
     */
    private void insertScore(int[] values, String playerName) {
        // The stored row is a fresh copy, so later submissions that overwrite pendingScore do not
        // change it.
        int[] copy = new int[values.length];

        for (int i = 0; i < values.length; ++i) {
            copy[i] = values[i];
        }

        boolean inserted = false;

        for (int row = 0; row >= 0; --row) {
            if (values[0] > scores[state[13]][row][0] && !inserted) {
                scores[state[13]][row + 1] = scores[state[13]][row];
                scoreNames[state[13]][row + 1] = scoreNames[state[13]][row];
                --rank;
                if (row == 0) {
                    scores[state[13]][row] = copy;
                    scoreNames[state[13]][row] = playerName;
                    inserted = true;
                }
            }

            if (values[0] <= scores[state[13]][row][0] && !inserted) {
                scores[state[13]][row + 1] = copy;
                scoreNames[state[13]][row + 1] = playerName;
                inserted = true;
            }
        }

        this.saveState();
    }

    /**
     * Reads "ml" in the order saveState writes it. Local mode reads the name, then each table's
     * top-row name and values. Online mode reads the counters, name, login string, then both rows
     * of every table. Any failure is ignored, and values read before it are kept.
     */
    private void loadState() {
        DataInputStream input = null;

        try {
            input = Storage.openInput("ml");
            int table;
            if (this.localMode) {
                texts[1] = input.readUTF();

                for (table = 0; table < tables.length; ++table) {
                    for (int row = 0; row < 1; ++row) {
                        scoreNames[table][row] = input.readUTF();
                        for (int column = 0; column < scores[table][row].length; ++column) {
                            scores[table][row][column] = input.readInt();
                        }
                    }
                }
            } else {
                state[6] = input.readInt();
                state[7] = input.readInt();
                state[8] = input.readInt();
                texts[1] = input.readUTF();
                texts[3] = input.readUTF();
                for (table = 0; table < state[0]; ++table) {
                    for (int row = 0; row < scores[0].length; ++row) {
                        for (int column = 0; column < state[1]; ++column) {
                            scores[table][row][column] = input.readInt();
                        }
                    }
                }
            }

            input.close();
            Storage.close();
        } catch (Exception e) {
        }

    }

    /**
     * The write order must stay in step with loadState, or the next load reads fields into the
     * wrong slots. Local mode writes only row 0 of each table. Write errors are ignored.
     */
    private void saveState() {
        DataOutputStream output = null;
        try {
            output = Storage.openOutput("ml");
            if (this.localMode) {
                output.writeUTF(texts[1]);
                for (int table = 0; table < tables.length; ++table) {
                    for (int row = 0; row < 1; ++row) {
                        output.writeUTF(scoreNames[table][row]);
                        for (int column = 0; column < scores[table][row].length; ++column) {
                            output.writeInt(scores[table][row][column]);
                        }
                    }
                }
            } else {
                output.writeInt(state[6]);
                output.writeInt(state[7]);
                output.writeInt(state[8]);
                output.writeUTF(texts[1]);
                output.writeUTF(texts[3]);
                for (int table = 0; table < state[0]; ++table) {
                    for (int row = 0; row < scores[0].length; ++row) {
                        for (int column = 0; column < state[1]; ++column) {
                            output.writeInt(scores[table][row][column]);
                        }
                    }
                }
            }

            output.close();
            Storage.close();
        } catch (Exception e) {
        }
    }
}
