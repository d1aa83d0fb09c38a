import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class GameEngine
{
	private Image image;
	private int frameIndex;
	private static int ticks;
	private static int[] buffer;
	static int phase;
	private static int servingSide;
	static int turnState;
	static int gameLevel = 1;
	static int ballZone;
	private static GameEngine backgroundImage;
	private static GameEngine titleImage;
	private static GameEngine menuImage;
	private static GameEngine logoImage;
	private static Animation leftAnim;
	private static Animation rightAnim;
	private static Animation[] animations;
	private static int[][][] tournaments;
	private static byte modeFlag;
	private static byte tournamentIndex;
	private static byte stageIndex;
	private static String playerName;
	private static byte language;
	private static GameCanvas canvas;
	public static Game_SuperPP_1P game;
	public static Thread[] mainThread = new Thread[5];
	public static int CurrId;
	private static boolean have_no_game = true;
	private static String pendingText = null;
	private static long game_time;
	private static long frame_time;
	private static Thread loader_thread;
	private static String[] trialLabels = {"Free Trial", "Test gratuit", "Gratis-Demo", "Prova gratuita",
			"Aval. Gr\u00c3\u00a1tis", "Prueba gratis"};
	private static boolean from_menu;
	private static boolean soundEnabled;
	private static Player musicPlayer;
	private static boolean playerServesFirst;
	private static int stateTimer;
	private static int gameState;
	private static int stateFrame;
	private static byte playerScore;
	private static byte opponentScore;
	private static byte winningScore;
	private static Animation scoreAnim;
	private static GameEngine[] digitImages;
	private static int[] scoreDigits;
	private static int scoreOffsetX;
	private static String statusText;
	private static Font systemFont;
	private static GameEngine fontImage;
	private static int fontHeight;
	private static int charSpacing;
	private static int glyphCount;
	private static int[] charCodes;
	private static int[] charIndex;
	private static short[] glyphX;
	private static short[] glyphY;
	private static byte[] glyphWidth;
	private static byte[] glyphHeight;
	private static byte[] glyphOffsetX;
	private static byte[] glyphOffsetY;
	private static byte[] glyphAdvance;
	private static byte[] blankKinds;
	private static byte[] blankWidths;
	private static Random random;
	private static int[] highScores;
	private static String[] playerNames;
	private static int dataVersion;
	private static int key_state;
	private static int matchLength;
	private static byte setsWon;
	static Athlete hero;
	private static Athlete rival;
	private static String[] nameTexts;
	private static String[] textArgs;
	private static boolean redrawAll;
	private static byte gameMode;
	private static boolean is_paused;
	private static int[] resourceLinks;
	private static Animation effectAnim;
	private static boolean updateStaticFrames;

	protected static void haltApp(boolean is_freeze)
	{
		stopPlayer();
		if (!have_no_game)
		{
			if (is_freeze)
			{
				loader_thread = null;
				have_no_game = true;
				is_paused = true;
			}
			redrawAll = true;
			key_state = 0;
			from_menu = true;
			updateStaticFrames = true;
		}
	}

	protected static void start2()
	{
		updateStaticFrames = true;
		if (have_no_game)
		{
			have_no_game = false;
			is_paused = false;
			game_time = System.currentTimeMillis();
			frame_time = 1000L;
			// Start the core game loop if it has terminated
			if ((loader_thread == null) || !loader_thread.isAlive())
			{
				loader_thread = new Thread(canvas);
				loader_thread.start();
			}
		}
	}

	private static void start(int i)
	{
		CurrId = i;
		mainThread[i] = new Thread(game);
		mainThread[i].start();
	}

	private static boolean loadGame()
	{
		boolean loaded = false;
		boolean exists = hasStore(1);
		if (exists)
		{
			try
			{
				byte[] data = readStore(1, 1);
				DataInputStream stream;
				// The first byte 42 marks a record that holds saved data
				if ((stream = new DataInputStream(new ByteArrayInputStream(data))).readByte() == 42)
					loaded = readGameData(stream);
				stream.close();
			}
			catch (IOException e) {}
		}
		return loaded;
	}

	private static void saveGame(boolean erase)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(512);
			DataOutputStream out = new DataOutputStream(bytes);
			if (!erase)
			{
				out.writeByte(42);
				writeGameData(out);
			}
			// Pad the record to a fixed size of 512 bytes
			int padding = 512 - bytes.size();
			while (padding-- > 0)
				bytes.write(0);
			writeStore(1, 1, bytes.toByteArray());
			bytes.close();
		}
		catch (IOException e)
		{
			throw new RuntimeException();
		}
	}

	private static Player createPlayer(int id)
	{
		Player player = null;
		int type;
		String mimeType;
		if ((type = id & 0x1f000000) == 184549376)
			mimeType = "audio/midi";
		else if (type == 167772160)
			mimeType = "audio/mpeg";
		else
			mimeType = "audio/x-wav";
		try
		{
			player = Manager.createPlayer(openResource(id), mimeType);
		}
		catch (Exception e) {}
		return player;
	}

	public static void playSound(int id, boolean loop)
	{
		if (soundEnabled && id != 0)
		{
			stopPlayer();
			Player player;
			musicPlayer = player = createPlayer(id);
			try
			{
				player.start();
			}
			catch (Exception e) {}
		}
	}

	public static void stopPlayer()
	{
		Player player;
		if ((player = musicPlayer) == null)
			return;
		try
		{
			player.stop();
			player.deallocate();
		}
		catch (Exception e) {}
		player.close();
		musicPlayer = null;
	}

	private static void notifyAthletes(int state)
	{
		hero.setState(state);
		rival.setState(state);
		switch (state)
		{
			case 4:
				setGameState(6);
				break;
			default:
				break;
		}
	}

	private static void resetScores()
	{
		playerScore = 0;
		opponentScore = 0;
	}

	private static int nextServeState()
	{
		if (gameMode >= 3)
			return 3;
		boolean firstServes;
		if (playerScore < winningScore && opponentScore < winningScore)
		{
			// The serve changes every two points
			firstServes = ((playerScore + opponentScore) / 2 & 1) == 0;
		}
		else
		{
			if (playerScore > opponentScore + 1 || playerScore >= 50 || opponentScore > playerScore + 1 || opponentScore >= 50)
				return 7;
			// At deuce the serve changes every point
			firstServes = (playerScore + opponentScore & 1) == 0;
		}
		if (playerServesFirst == firstServes)
			return 3;
		return 4;
	}

	private static void setGameState(int state)
	{
		stateFrame = 0;
		switch (state)
		{
			case 0:
				if (gameMode < 3)
				{
					scoreDigits[0] = scoreDigits[1] = scoreDigits[2] = scoreDigits[3] = -1;
					if (playerScore < 10)
					{
						scoreDigits[1] = playerScore;
					}
					else
					{
						scoreDigits[1] = playerScore % 10;
						scoreDigits[0] = playerScore / 10;
					}
					if (opponentScore < 10)
					{
						scoreDigits[3] = opponentScore;
					}
					else
					{
						scoreDigits[3] = opponentScore % 10;
						scoreDigits[2] = opponentScore / 10;
					}
					for (int i = 0; i < 4; i++)
					{
						if (scoreDigits[i] != -1)
						{
							// Share the image of an equal digit already loaded
							for (int j = 0; j < i; j++)
							{
								if (scoreDigits[j] == scoreDigits[i])
								{
									digitImages[i] = digitImages[j];
									break;
								}
							}
							if (digitImages[i] == null)
							{
								digitImages[i] = new GameEngine(loadImageData(33554725 + scoreDigits[i]));
								scoreOffsetX = scoreAnim.x + (digitImages[i].getWidth() >> 1);
							}
						}
					}
					scoreAnim.setAnimation(1, false);
					scoreAnim.y = 16;
				}
				if (gameState == 1)
				{
					state = 2;
					break;
				}
				textArgs[0] = nameTexts[0];
				if (servingSide == 1 && ballZone < 7 || servingSide == 0 && ballZone > 6)
					textArgs[0] = nameTexts[3];
				statusText = formatText(getString(570360361), textArgs);
				break;
			case 3:
			case 4:
				resetRally();
				resetPositions();
				hero.reset();
				rival.reset();
				if (state == 3)
				{
					servingSide = 1;
					turnState = 3;
					hero.mode = 3;
					hero.direction = -1;
				}
				else
				{
					servingSide = 0;
					turnState = 1;
					rival.mode = 1;
					rival.direction = 1;
				}
				resetCamera();
				break;
			case 6:
				if (servingSide == 1 && ballZone < 7 || servingSide == 0 && ballZone > 6)
				{
					if (gameMode < 3)
						opponentScore++;
					hero.changePower(-50);
					notifyAthletes(7);
				}
				else
				{
					if (gameMode < 3)
						playerScore++;
					if (ballZone != 0)
						hero.changePower(20);
					notifyAthletes(6);
				}
				if (effectAnim.currentAnimation != -1)
					effectAnim.setAnimation(25, false);
				stateTimer = 1024;
				break;
			case 7:
				resetRally();
				resetCamera();
				if (playerScore > opponentScore && setsWon + 1 << 1 > matchLength)
				{
					if (tournaments[tournamentIndex].length - 1 <= stageIndex + 1)
						notifyAthletes(9);
					else
						notifyAthletes(8);
					if (gameMode < 3)
						playSound(0, false);
					break;
				}
				if (playerScore < opponentScore)
					playSound(0, false);
				break;
			default:
				break;
		}
		gameState = state;
	}

	private static void loadFont(int imageId, int dataId)
	{
		try
		{
			systemFont = null;
			fontImage = new GameEngine(loadImageData(imageId));
			DataInputStream stream;
			(stream = new DataInputStream(openResource(dataId))).readUnsignedByte();
			stream.readUnsignedByte();
			stream.readUnsignedByte();
			stream.readUnsignedByte();
			stream.readUnsignedByte();
			fontHeight = stream.readUnsignedByte();
			charSpacing = stream.readByte();
			stream.readByte();
			int glyphTotal = stream.readUnsignedShort();
			int blankTotal = stream.readUnsignedShort();
			charCodes = new int[glyphCount = glyphTotal + blankTotal];
			charIndex = new int[glyphCount];
			glyphX = new short[glyphTotal];
			glyphY = new short[glyphTotal];
			glyphWidth = new byte[glyphTotal];
			glyphHeight = new byte[glyphTotal];
			glyphOffsetX = new byte[glyphTotal];
			glyphOffsetY = new byte[glyphTotal];
			glyphAdvance = new byte[glyphTotal];
			blankKinds = new byte[blankTotal];
			blankWidths = new byte[blankTotal];
			char[] glyphChars = stream.readUTF().toCharArray();
			for (int i = 0; i < glyphTotal; i++)
			{
				glyphX[i] = stream.readShort();
				glyphY[i] = stream.readShort();
				glyphWidth[i] = stream.readByte();
				glyphHeight[i] = stream.readByte();
				glyphOffsetX[i] = stream.readByte();
				glyphOffsetY[i] = stream.readByte();
				glyphAdvance[i] = stream.readByte();
				stream.readByte();
			}
			char[] blankChars = stream.readUTF().toCharArray();
			for (int i = 0; i < blankTotal; i++)
			{
				blankKinds[i] = stream.readByte();
				blankWidths[i] = stream.readByte();
			}
			// Merge both sorted character lists: glyphs map to index + 1, blanks to -index - 1
			int pos = 0;
			int glyphPos = 0;
			int blankPos = 0;
			while (pos < glyphCount)
			{
				if (blankPos != blankTotal && (glyphPos >= glyphTotal || glyphChars[glyphPos] >= blankChars[blankPos]))
				{
					charIndex[pos] = -blankPos - 1;
					charCodes[pos++] = blankChars[blankPos++];
					continue;
				}
				charIndex[pos] = glyphPos + 1;
				charCodes[pos++] = glyphChars[glyphPos++];
			}
		}
		catch (IOException e) {}
	}

	private static int findGlyph(char c)
	{
		int[] codes = charCodes;
		int high = glyphCount - 1;
		if (high < 0)
			high = codes.length;
		int low = 0;
		int found;
		// Binary search over the sorted character codes
		while (true)
		{
			if (low > high)
			{
				found = -1;
				break;
			}
			int mid = low + high >> 1;
			int code;
			if ((code = codes[mid]) == c)
			{
				found = mid;
				break;
			}
			if (c < code)
			{
				high = mid - 1;
				continue;
			}
			if (c > code)
				low = mid + 1;
		}
		if (found >= 0)
			return charIndex[found];
		return 0;
	}

	private static int stringWidth(String text)
	{
		int length = text.length();
		if (systemFont != null)
			return systemFont.substringWidth(text, 0, length);
		int width = 0;
		if (text != null)
		{
			for (int i = 0; i < length; i++)
				width += charWidth(text.charAt(i));
		}
		return width;
	}

	private static int charWidth(char c)
	{
		if (systemFont != null)
			return systemFont.charWidth(c);
		// Character 1 takes no space, character 2 is a one pixel space
		if (c == '\u0001')
			return 0;
		if (c == '\u0002')
			return 1;
		int width = 0;
		int glyph;
		if ((glyph = findGlyph(c)) > 0)
			width = glyphAdvance[glyph - 1] + charSpacing;
		else if (glyph < 0)
			width = blankWidths[-1 - glyph];
		return width;
	}

	private static int charsWidth(char[] chars, int offset, int length)
	{
		int width = 0;
		int end = offset + length;
		for (; offset < end; offset++)
			width += charWidth(chars[offset]);
		return width;
	}

	private static void drawString(Graphics g, String text, int x, int y, int anchor)
	{
		drawChars(g, text.toCharArray(), 0, text.length(), x, y, g.getClipX(), g.getClipY(),
				g.getClipWidth(), g.getClipHeight(), anchor);
	}

	private static void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y, int clipX, int clipY,
			int clipWidth, int clipHeight, int anchor)
	{
		try
		{
			if (systemFont != null)
			{
				g.setFont(systemFont);
				g.setColor(0);
				g.drawChars(chars, offset, length, x, y, anchor);
				return;
			}
			if ((anchor & 1) != 0)
				x -= charsWidth(chars, offset, length) / 2;
			if ((anchor & 8) != 0)
				x -= charsWidth(chars, offset, length);
			if ((anchor & 0x20) != 0)
				y -= fontHeight;
			int end = offset + length;
			for (; offset < end; offset++)
			{
				if (chars[offset] != '\u0001')
				{
					if (chars[offset] == '\u0002')
					{
						x++;
					}
					else
					{
						int glyph;
						if ((glyph = findGlyph(chars[offset])) > 0)
						{
							glyph--;
							byte width = glyphWidth[glyph];
							byte height = glyphHeight[glyph];
							byte offsetX = glyphOffsetX[glyph];
							byte offsetY = glyphOffsetY[glyph];
							byte advance = glyphAdvance[glyph];
							int left = x + offsetX;
							int top = y + offsetY;
							int clipLeft = Math.max(left, clipX);
							int clipTop = Math.max(top, clipY);
							int visibleWidth = (clipWidth < 0 ? left + width : Math.min(left + width, clipX + clipWidth)) - clipLeft;
							int visibleHeight = (clipHeight < 0 ? top + height : Math.min(top + height, clipY + clipHeight)) - clipTop;
							if (visibleWidth > 0 && visibleHeight > 0)
							{
								// Clip to the glyph and draw the font sheet shifted onto it
								g.setClip(clipLeft, clipTop, visibleWidth, visibleHeight);
								fontImage.draw(g, x + offsetX - glyphX[glyph], y + offsetY - glyphY[glyph]);
							}
							x += advance + charSpacing;
						}
						else if (glyph < 0)
						{
							x += blankWidths[-1 - glyph];
						}
					}
				}
			}
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
		catch (NullPointerException e) {}
	}

	// Splits text into lines of at most maxWidth pixels: returns the characters,
	// the line starts, the line lengths and the line widths
	private static char[][] wrapText(String text, int maxWidth)
	{
		int pos = 0;
		int lineWidth = 0;
		int lineStart = 0;
		int breakPos = 0;
		int length = text.length();
		StringBuffer starts = new StringBuffer(200);
		StringBuffer lengths = new StringBuffer(200);
		StringBuffer widths = new StringBuffer(200);
		char[] chars = text.toCharArray();
		while (pos < length)
		{
			char c;
			switch (c = chars[pos])
			{
				case '\n':
				{
					starts.append((char) lineStart);
					lengths.append((char) (pos - lineStart));
					widths.append((char) lineWidth);
					lineWidth = 0;
					pos++;
					breakPos = pos;
					lineStart = pos;
					continue;
				}
				case '\u000b':
				case '\f':
					if (lineWidth == 0)
					{
						pos++;
						continue;
					}
					// fall through
				case ' ':
					breakPos = pos;
					break;
				default:
					break;
			}
			int previousWidth = lineWidth;
			if ((lineWidth += charWidth(c)) >= maxWidth)
			{
				starts.append((char) lineStart);
				widths.append((char) previousWidth);
				if (lineStart == breakPos)
				{
					lengths.append((char) (pos - lineStart));
					breakPos = pos;
					lineWidth = charWidth(c);
				}
				else
				{
					lengths.append((char) (breakPos - lineStart));
					if (chars[breakPos] == ' ')
						breakPos++;
					lineWidth = charsWidth(chars, breakPos, pos + 1 - breakPos);
				}
				lineStart = breakPos;
			}
			pos++;
		}
		if (length - lineStart > 0)
		{
			starts.append((char) lineStart);
			lengths.append((char) (length - lineStart));
			widths.append((char) charsWidth(chars, lineStart, length - lineStart));
		}
		return new char[][]{chars, starts.toString().toCharArray(), lengths.toString().toCharArray(),
				widths.toString().toCharArray()};
	}

	private static byte[] readBytes(DataInputStream stream, int count) throws IOException
	{
		byte[] data = new byte[count];
		stream.readFully(data);
		return data;
	}

	private static byte[] loadImageData(int id)
	{
		if ((id & 0x1f000000) == 100663296)
		{
			int index = id & 0x7fff;
			if ((id & 0xff0000) == 0)
				return patchImageData(resourceLinks[index], resourceLinks[index + 2]);
		}
		return loadResource(id);
	}

	// Copies the base image and overwrites its bytes from offset 41 on with the patch
	private static byte[] patchImageData(int baseId, int patchId)
	{
		byte[] base = loadImageData(baseId);
		byte[] patch = loadResource(patchId);
		if (patch == null)
			return base;
		byte[] result = new byte[base.length];
		System.arraycopy(base, 0, result, 0, base.length);
		System.arraycopy(patch, 0, result, 41, patch.length);
		return result;
	}

	private static int randomRange(int min, int max)
	{
		return min + Math.abs(random.nextInt()) % (max - min);
	}

	public static void sleepMillis(long millis)
	{
		try { Thread.sleep(millis); }
		catch (InterruptedException e) {}
	}

	// Sorts the range lo..hi by the bits of the values selected by the mask
	private static void quickSort(int index3[], int lo, int hi, int decimal)
	{
		int lo2 = lo;
		int hi2 = hi;

		if (hi - lo >= 1)
		{
			int dest2 = index3[lo] & decimal;
			while (hi2 > lo2)
			{
				for (; (index3[lo2] & decimal) <= dest2 && lo2 <= hi && hi2 > lo2; lo2++) {}
				for (; (index3[hi2] & decimal) > dest2 && hi2 >= lo && hi2 >= lo2; hi2--) {}
				if (hi2 > lo2)
				{
					int swap = index3[lo2];
					index3[lo2] = index3[hi2];
					index3[hi2] = swap;
				}
			}
			int swap = index3[lo];
			index3[lo] = index3[hi2];
			index3[hi2] = swap;

			quickSort(index3, lo, hi2 - 1, decimal);
			quickSort(index3, hi2 + 1, hi, decimal);
		}
	}

	private static String storeName(int index)
	{
		return new StringBuffer().append(String.valueOf("pingpong.1p")).append("_").append(String.valueOf(index)).toString();
	}

	private static void deleteStore(int index)
	{
		try
		{
			RecordStore.deleteRecordStore(storeName(index));
		}
		catch (Exception ex)
		{
		}
	}

	private static boolean hasStore(int index)
	{
		RecordStore rs = null;
		int result = 0;

		try
		{
			rs = RecordStore.openRecordStore(storeName(index), false);
			result = rs.getNumRecords();
		}
		catch(Exception ex) {}
		closeStore(rs);

		return result != 0;
	}

	private static byte[] readStore(int index, int record_id)
	{
		RecordStore rs = null;
		byte[] result = null;

		try
		{
			rs = RecordStore.openRecordStore(storeName(index), false);
			result = rs.getRecord(1);
		}
		catch (Exception ex) {}
		closeStore(rs);

		return result;
	}

	private static boolean writeStore(int index, int record_id, byte[] data)
	{
		boolean result = false;
		RecordStore rs = null;
		String name = storeName(index);

		try
		{
			try
			{
				rs = RecordStore.openRecordStore(name, false);
			}
			catch (Exception ex)
			{
				closeStore(null);
				rs = RecordStore.openRecordStore(name, true);
			}

			rs.setRecord(1, data, 0, data.length);
			result = true;
		}
		catch (InvalidRecordIDException ex)
		{
			try
			{
				rs.addRecord(data, 0, data.length);
				result = true;
			}
			catch (Exception e) {}
		}
		catch (Exception ex) {}
		closeStore(rs);

		return result;
	}

	private static void closeStore(RecordStore rs)
	{
		if (rs != null)
		{
			try { rs.closeRecordStore(); }
			catch (Exception ex) {}
		}
	}

	private static void readHighScores(DataInputStream din) throws IOException
	{
		dataVersion = din.readInt();
		for (int i = 0 ; i < 5; i++)
		{
			playerNames[i] = din.readUTF();
			highScores[i] = din.readInt();
		}
	}
}
