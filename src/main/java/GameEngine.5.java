import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {
  private Image image;
  public static Thread[] workerThreads = new Thread[5];
  private static int[] menuTimings;
  private static int[] buffer;
  private static int bufferSize;
  private static int comboCount;
  private int cursor2;
  private static int repeatDelay = 64;
  static int frameCounter;
  static int phase;
  static int mainMenuIndex;

  private static GameEngine keyMapper;
  private static GameEngine instance2;
  private static GameEngine buttonDown;

  public static Game_SuperPP_1P game;
  private static GameCanvas canvas;

  public static Display display;

  private static int screenWidth;
  private static int screenHeight;

  private static Image bufferImage = null;
  private static String label = null;

  public static int gameState;
  private static boolean cheatsEnabled;
  private static byte bottomBlock;

  private static byte mode;
  private static byte currentValue;
  private static byte blockLimit;
  private static int lastMode;

  private static byte gridWidth;
  private static byte gridHeight;
  private static byte cellCount;
  private static byte[] blockTypes;
  private static byte[] blockColors;

  private static int[] highScores;
  private static String[] playerNames;

  private static int dataVersion;
  private static int[] dropRates;

  private static boolean[] keyHeld;
  private static int[] timerRemaining;

  private static int heldKeys;
  private static int newlyPressed;
  private static int idleTicks;
  private static int cameraOffset;

  private static int leftKeyCode;
  private static int rightKeyCode;
  private static int backKeyCode;
  private static int[][][] levelData;

  private static boolean flipArrows;
  private static byte currentLevel;
  private static byte levelIndex;
  private static String levelName;

  private static Command backCommand;
  private static Command minusCommand;

  private static char[] leftLabel;
  private static char[] rightLabel;
  private static char[] leftLabelShifted;
  private static char[] labelChars;
  private static char[] buttonChars;
  private static char[] leftLabelAlt;
  private static int leftIndex;
  private static int rightIndex;
  private static int leftPriority;
  private static int rightPriority;
  private static final char[] emptyLabel;

  private static int keyMapSize;
  private static int levelLength;

  private static String passwordInput;

  private static byte currentState2;
  private static int modeIndex;
  private static int scoreAccum;

  static LevelState assets;
  private static LevelState opponentState;

  private static byte phase2;
  private static String[] hints;

  private static int[] layoutOffsets;
  private static String[] messageArgs;

  private static char[][] bottomRows;
  private static int firstPage;
  private static int columns;
  private static int scrollOffset;
  private static int scrollStep;
  private static int scrollAccum;
  private static GameEngine bossSprite;
  private static GameEngine itemIcon2;
  private static int animFrame;
  private static int fadeCounter;
  private static boolean isNewGame;
  private static boolean gameOver;

  /**
   * Layout: version int, then five pairs of UTF name and int score, in rank order.
   */
  private static void writeScores(DataOutputStream stream) throws IOException {
    stream.writeInt(dataVersion);

    for (int i = 0; i < 5; i++) {
      stream.writeUTF(playerNames[i]);
      stream.writeInt(highScores[i]);
    }

  }

  private static void initDefaultScores(String defaultName) {
    for (int i = 0; i < 5; i++) {
      // Defaults run 50, 40, 30, 20, 10, named "<defaultName> 1" to "<defaultName> 5".
      highScores[i] = (5 - i) * 10;
      playerNames[i] = defaultName + " " + (i + 1);
    }
  }

  private static void insertScore(int score, String name) {
    int insertAt = 0;

    for (int i = 4; i > 0; i--) {
      if (0 <= highScores[i] || 0 > highScores[i - 1]) {
        continue;
      }

      insertAt = i;
      break;
    }

    for (int i = 4; i > insertAt; i--) {
      highScores[i] = highScores[i - 1];
      playerNames[i] = playerNames[i - 1];
    }

    highScores[insertAt] = 0;
    playerNames[insertAt] = null;
  }

  /**
   * Replaces %0S, %1S ... with args, then any leftover %S with "S"; "%0S of %1S" with {"3","5"}
   * gives "3 of 5".
   */
  private static String formatMessage(String template, String[] args) {
    int i = 0;

    while (i < args.length) {
      template = replaceText(template, "%" + i + "S", args[i]);
      i++;
    }

    return replaceText(template, "%S", "S");
  }

  private static String replaceText(String text, String find,
      String replacement) {
    int index = 0;

    if (replacement == null) {
      replacement = "";
    }

    // Searches from the start again after each replacement, so every occurrence is replaced.
    while ((index = text.indexOf(find)) != -1) {
      text = text.substring(0, index) + replacement
          + text.substring(index + find.length());
    }

    return text;
  }

  private static String[] toStringArray(Vector vector) {
    String[] result = new String[vector.size()];
    vector.copyInto(result);
    return result;
  }

  /**
   * Exact, case-sensitive match; anything else, null included, is false.
   */
  private static boolean parseBoolean(String value) {
    return "true".equals(value) || "1".equals(value);
  }

  private static void startTimer(int index, int duration) {
    // A zero repeat period makes this a one-shot timer.
    menuTimings[index] = 0;
    timerRemaining[index] = duration;
    keyHeld[index] = true;
  }

  private static boolean updateTimer(int index, int delta) {
    boolean expired = false;

    if (keyHeld[index]) {
      timerRemaining[index] -= delta;

      if (timerRemaining[index] <= 0) {
        // A positive repeat period is added to the overshoot, keeping the cadence: remaining 5,
        // delta 8, period 10 leaves 7. With period 0 the timer stops. Either way true is returned
        // for this tick.
        if (menuTimings[index] > 0) {
          timerRemaining[index] += menuTimings[index];
        } else {
          keyHeld[index] = false;
        }

        expired = true;
      }
    }

    return expired;
  }

  private static void fillBackground(Graphics g, int color) {
    g.setColor(color);
    g.fillRect(0, 0, screenWidth, screenHeight);
  }

  private static void setClipToScreen(Graphics g) {
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  public static void handleKey(int keyCode, boolean pressed) {
    // Hidden key sequence #, 7, 9, # while cheats are enabled
    if (cheatsEnabled &&
        gameState == 101 &&
        pressed) {
      // Codes 55, 57 and 35 are '7', '9' and '#'; a key out of sequence clears the progress, and
      // '#' always starts it again.
      if (keyCode == 55) {
        passwordInput = passwordInput.equals("#") ? "#7" : "";
      } else if (keyCode == 57) {
        passwordInput = passwordInput.equals("#7") ? "#79" : "";
      } else if (keyCode == 35) {
        if (!passwordInput.equals("#79")) {
          passwordInput = "#";
        } else {
          currentValue = blockTypes[cellCount] = blockLimit;
          blockColors[cellCount] = 0;
          bottomBlock = 0;
          lastMode = 8;
          passwordInput = "";
        }
      } else {
        passwordInput = "";
      }
    }

    int mappedKey = mapKeyCode(keyCode);

    if (pressed) {
      if (handleSoftKey(keyCode)) {
        return;
      }

      if (keyCode != backKeyCode) {
        // These two bits are the soft-key bits that handleCommand adds (20971520 and 10485760
        // include them), so soft keys never build up in idleTicks.
        if (mappedKey != 4194304 && mappedKey != 2097152) {
          idleTicks |= mappedKey;
        }

        addPressedKey(mappedKey);
      } else {
        // The back key acts as the right soft key, or the left one when arrows are flipped.
        if (handleSoftKey(flipArrows ? leftKeyCode : rightKeyCode)) {
          return;
        }
      }
    } else {
      idleTicks = 0;
    }
  }

  private static int mapKeyCode(int keyCode) {
    switch (keyCode) {
      case 35:
        return 1024;
      case 42:
        return 512;
      case 48:
        return 1048576;
      case 49:
        return 524288;
      case 50:
        return 262400;
      case 51:
        return 131072;
      case 52:
        return 65600;
      case 53:
        if (gameState == 50) {
          return 32768;
        }

        // 16810000 = 32768 + 16777232, so outside state 50 key '5' also reports the FIRE bits; in
        // state 50 it reports only 32768.
        return 16810000;
      case 54:
        return 16416;
      case 55:
        // Digit keys are matched by their character codes first; several add a direction bit, e.g.
        // '2' gives 262400 = 262144 + 256, the same 256 that game action UP returns, and '4', '6',
        // '8' likewise carry LEFT, RIGHT and DOWN.
        return 8192;
      case 56:
        return 4224;
      case 57:
        return 2048;
    }

    int action = 0;

    // getGameAction can throw for a code with no game action; action then stays 0 and the key maps
    // to 0.
    try {
      action = ((Canvas) canvas).getGameAction(keyCode);
    } catch (Exception e) {
    }

    // MIDP game actions: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8, GAME_A to GAME_D 9 to 12.
    switch (action) {
      case 5:
        return 32;
      case 1:
        return 256;
      case 6:
        return 128;
      case 8:
        return 16777232;
      case 2:
        return 64;
      case 9:
        return 8;
      case 10:
        return 4;
      case 11:
        return 2;
      case 12:
        return 1;
    }

    return 0;
  }

  private static boolean handleSoftKey(int keyCode) {
    int side = 0;

    int direction = 1;
    int oppositeDirection = -1;

    if (flipArrows) {
      direction = -1;
      oppositeDirection = 1;
    }

    // Both the code and its negation are accepted. True is returned even when the label is empty,
    // so the key is consumed with no command.
    if (keyCode == leftKeyCode || keyCode == -leftKeyCode) {
      side = direction;
    } else if (keyCode == rightKeyCode || keyCode == -rightKeyCode) {
      side = oppositeDirection;
    } else {
      return false;
    }

    Command command = backCommand;
    char[] label = leftLabel;

    if (side == -1) {
      command = minusCommand;
      label = rightLabel;
    }

    if (label != emptyLabel) {
      handleCommand(command);
    }

    return true;
  }

  private static boolean isKeyHeld(int key) {
    // True only when every bit of key is held.
    if ((heldKeys & key) == key) {
      return true;
    }

    return false;
  }

  private static void addPressedKey(int key) {
    newlyPressed |= key;
  }

  public static void handleCommand(Command command) {
    if (command != null) {
      String label = command.getLabel();

      // Commands with blank labels do nothing.
      if (label.trim().equals("")) {
        return;
      }

      int index;
      if ((index = command.getPriority()) == leftPriority) {
        // 20971520 = 16777216 + 4194304 for the left soft key; the right one below is 10485760 =
        // 8388608 + 2097152.
        addPressedKey(20971520);
      } else if (index == rightPriority) {
        addPressedKey(10485760);
      }
    }
  }

  private static void setLabels(int flags) {
    // Bits 1 and 4 pick the left label and bits 2 and 8 the right; both or neither gives the empty
    // label. setLabels(3) shows the alt left and labelChars right labels.
    switch (flags & 5) {
      case 1:
        leftLabel = leftLabelAlt;
        leftIndex = 0;
        break;
      case 4:
        leftLabel = leftLabelShifted;
        leftIndex = 0;
        break;
      default:
        leftLabel = emptyLabel;
        leftIndex = -1;
    }

    switch (flags & 10) {
      case 2:
        rightLabel = labelChars;
        rightIndex = 1;
        break;
      case 8:
        rightLabel = buttonChars;
        rightIndex = 1;
        break;
      default:
        rightLabel = emptyLabel;
        rightIndex = -1;
    }

    keyMapSize = keyMapper.getFrameHeight();
  }

  private static void setGridSize(byte width, byte height) {
    gridWidth = width;
    gridHeight = height;
    // cellCount is the sum, not the product, and wraps past 127 in the byte cast.
    cellCount = (byte) (gridWidth + gridHeight);
  }

  private static void setScreen2(int screen) {
    scoreAccum = 0;
    modeIndex = screen;

    switch (screen) {
      case 0:
        resetState2();
        return;
      case 1:
      case 2:
        resetState2();

        resetCounts();

        cameraOffset = 0;
        phase = 2;

        comboCount = assets.level = opponentState.level = 2;
        mode = 0;
        isNewGame = true;

        // Screen 2 differs from 1 only in starting with isNewGame false.
        if (modeIndex == 2) {
          isNewGame = false;
        }

        modeIndex = 0;

        // falls through
      case 6:
        fadeCounter = 0;
        assets.reset();
        opponentState.reset();
        bottomRows = null;

        messageArgs[0] = hints[0];

        if (lastMode == 9) {
          messageArgs[0] = hints[3];
        }

        messageArgs[1] = Integer.toString(cellCount);

        bottomRows = wrapText(formatMessage(getString(570360373), messageArgs), screenWidth - 4);

        if (gameState != 101) {
          setLabels(2);
        }

        return;
      case 3:
        advanceState(1);

        if (layoutOffsets[4] > -1) {
          playSound(184549844 + layoutOffsets[4], false);
        }

        return;
      case 4:
        bottomRows = null;

        String text;

        if (levelLength == 1) {
          messageArgs[0] = Integer.toString(blockLimit);
          text = "\n" + formatMessage(getString(570360355), messageArgs);
        } else {
          messageArgs[0] = Integer.toString(levelLength);
          text = "\n" + formatMessage(getString(570360352), messageArgs);

          messageArgs[0] = Integer.toString(blockLimit);
          text = "\n" + formatMessage(getString(570360355), messageArgs);

          messageArgs[0] = Integer.toString(cellCount + 1);
          text = text + "\n" + formatMessage(getString(570360376), messageArgs);

          messageArgs[0] = Integer.toString(gridWidth);
          messageArgs[1] = Integer.toString(gridHeight);

          text = text + "\n" + formatMessage(getString(570360388), messageArgs);
        }

        if (phase2 == 0 && levelData[currentLevel].length - 1 == levelIndex + 1) {
          messageArgs[0] = levelName + "\n";
          text = text + "\n\n" + formatMessage(getString(570360366), messageArgs);
        }

        messageArgs[0] = messageArgs[1] = null;

        bottomRows = wrapText(text, screenWidth - 4);
        return;
      case 5:
        advanceState(0);
        return;
      case 7:
        gameOver = false;
        animFrame = 0;
        firstPage = 0;
        bossSprite = itemIcon2;

        if (levelLength > 1) {
          columns = 3;
        } else {
          columns = 2;
        }

        setLabels(3);
        // falls through
      default:
        return;
    }
  }

  private static void swapCells(byte[] source, byte[] dest) {
    int i = 0;

    while (i < dest.length) {
      // Source is read from offset 41, so it needs at least dest.length + 41 entries.
      byte temp = source[i + 41];
      source[i + 41] = dest[i];
      dest[i] = temp;
      i++;
    }
  }

  private static boolean readState(DataInput input) throws IOException {
    // Only phases 0 and 3 carry data; the read order must match writeState exactly.
    phase2 = input.readByte();

    switch (phase2) {
      case 0:
      case 3:
        loadLevel(input.readByte(), input.readByte());

        byte width = input.readByte();
        byte height = input.readByte();

        setGridSize(width, height);

        byte max = (byte) (height + width);

        byte index = 0;

        // One type and one colour byte per cell, width + height pairs.
        while (index < max) {
          blockTypes[index] = input.readByte();
          blockColors[index] = input.readByte();
          index++;
        }

        resetCounts();

        return true;
    }

    return false;
  }

  private static boolean writeState(DataOutput output) throws IOException {
    // The phase byte is written for every phase, even when false is returned.
    output.writeByte(phase2);

    switch (phase2) {
      case 0:
      case 3:
        output.writeByte(currentLevel);
        output.writeByte(levelIndex);
        output.writeByte(gridWidth);
        output.writeByte(gridHeight);

        int index = 0;

        while (index < gridWidth + gridHeight) {
          output.writeByte(blockTypes[index]);
          output.writeByte(blockColors[index]);
          ++index;
        }

        return true;
    }

    return false;
  }

  private static void scrollTo(short target) {
    scrollStep = target;
    scrollAccum = 1;
  }

  private static void scrollBy(short amount) {
    scrollOffset += amount;
    scrollStep = 0;
  }
}
