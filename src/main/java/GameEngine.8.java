import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {
	private Image image;
	private static int[] buffer;
	static int phase;

	private static int screenWidth2 = 640;
	private static int screenHeight2 = 1600;
	private static int repeatDelay = 64;

	static int level;

	private static int[] dropRates;
	static int centerX2;
	static int bottomY2;

	public static Display display;
	private static int screenHeight;
	private static int screenWidth;
	private static int fontHeight;
	private static boolean[] keyHeld;

	private static int heldKeys;
	private static Object[] cachedObjects;
	private static boolean hasBorders;
	private static GameEngine[] borderSprites;
	private static GameEngine arrowLeft;
	private static GameEngine arrowRight;
	private static Sprite effectSprite;

	private static Sprite footerBar;
	private static Sprite footerLayer;

	private static byte mode;
	private static int frameCounter2;
	private static Image gradientImage;
	private static GameEngine activeMenu;
	private static int textOffset;
	private static int screenType;
	private static int itemIndex;
	private static boolean hasHeader;
	private static char[][] headerRows;
	private static int charWidth;
	private static int anchorX;
	private static int anchorY;
	private static int anchorX2;
	private static int anchorY2;
	private static int alignFlags;
	private static int blockWidth;
	private static int blockHeight;
	private static int boxType;
	private static int visibleLines;
	private static int firstLine;
	private static int headerBlockHeight;
	private static int highlightR;
	private static int green;
	private static int blue;
	private static int pulsePhase;
	private static boolean pulseDirection;
	private static char[][] detailRows;
	private static String[] items;
	private static char[][] itemChars;
	private static int animTick;
	private static boolean needsRedraw;
	private static int cursorRow;

	// panelType 1 draws only the effect sprite, 0 the filled panel with its outline,
	// 2 fills the area around the panel
	private static void drawScrollPanel(Graphics graphics, int panelType) {
		int iconX = cameraRelative(project(0, 74), 74) + centerX2;
		int iconY = bottomY2 - 74;
		if (panelType == 1) {
			if (effectSprite.frame == -1) {
				effectSprite.setFrame(0, true);
			}
			effectSprite.setOrigin(iconX, iconY);
			effectSprite.paint(graphics);
			return;
		}
		if (panelType == 0) {
			arrowRight.drawTransformed(graphics, iconX + arrowLeft.getFrameWidth(), bottomY2 - 74, 24, 0);
			arrowRight.drawTransformed(graphics, iconX - arrowLeft.getFrameWidth(), bottomY2 - 74, 20, 2);
		}
		int x = cameraRelative(project(-512, 0), 0) + centerX2;
		int x2 = x + 302 - 1;
		int width2 = 136;
		int height = 110;
		int height2 = 110;

		int x6 = cameraRelative(project(-512, 110), 110) + centerX2;
		int panelRight = x6 + width2 - 1;
		if (panelType == 2) {
			graphics.setColor(0xE3A94D);
		} else {
			graphics.setColor(0x037000);
			graphics.fillRect(x6, bottomY2 - 110, width2, height);
		}
		if (x6 > x) {
			int height3 = 0;
			int x3 = x6;
			while (x3 > -5) {
				final int currHeight = height * (x6 - x3) / (x6 - x);
				if (currHeight > height) {
					break;
				}
				if (panelType == 0) {
					if (x3 > -1) {
						graphics.setColor(0x037000);
						graphics.fillRect(x3, bottomY2 - 110 + currHeight, 1, height - currHeight);
					}
					if (height3 != currHeight) {
						graphics.setColor(0xFFFFFF);
						graphics.fillRect(x3 + 1, bottomY2 - 110 + height3, 4, currHeight - height3);
						height3 = currHeight;
					}
				} else if (height3 != currHeight) {
					graphics.fillRect(0, bottomY2 - 110 + height3, x3 + 1, currHeight - height3);
					height3 = currHeight;
				}
				x3--;
			}
			if (panelType == 2 && x6 > 0) {
				graphics.fillRect(0, bottomY2 - 110 + 110, x6, 5);
			}
		}
		if (panelRight < x2) {
			int height4 = 0;
			int x4 = panelRight;
			while (x4 < screenWidth + 4) {
				final int currHeight = height2 * (x4 - panelRight) / (x2 - panelRight);
				if (currHeight > height2) {
					break;
				}
				if (panelType == 0) {
					if (x4 < screenWidth) {
						graphics.setColor(0x037000);
						graphics.fillRect(x4, bottomY2 - 110 + currHeight, 1, height2 - currHeight);
					}
					if (height4 != currHeight) {
						graphics.setColor(0xFFFFFF);
						graphics.fillRect(x4 - 4, bottomY2 - 110 + height4, 4, currHeight - height4);
						height4 = currHeight;
					}
				} else if (height4 != currHeight) {
					graphics.fillRect(x4 - 1, bottomY2 - 110 + height4, screenWidth - x4 + 1, currHeight - height4);
					height4 = currHeight;
				}
				x4++;
			}
			if (panelType == 2 && x + 302 < screenWidth) {
				graphics.fillRect(x + 302, bottomY2 - 110 + 110, screenWidth - (x + 302), 5);
			}
		}
		if (panelType == 0) {
			int x5 = x6 + 68;
			int x7 = x + 151;
			if (x5 == x7) {
				graphics.fillRect(x5 - 2, bottomY2 - 110, 4, 110);
			} else {
				int step = 1;
				if (x5 > x7) {
					step = -1;
				}
				int height5 = 0;
				for (int x8 = x5; x8 != (x7) + step; x8 += step) {
					final int currHeight = height2 * (x5 - x8) / (x5 - x7);
					if (height5 != currHeight) {
						graphics.fillRect(x8 - step - 2, bottomY2 - 110 + height5, 4, currHeight - height5);
						height5 = currHeight;
					} else if (x8 == x7) {
						graphics.fillRect(x8 - step - 2, bottomY2 - 110 + height5, 4, currHeight - height5);
					}
				}
			}
			graphics.fillRect(x6, bottomY2 - 110, width2, 4);
			graphics.fillRect(x + 4, bottomY2 - 110 + height2 - 4, 302 - 8, 4);
			graphics.setColor(0x013800);
			graphics.fillRect(x, bottomY2 - 110 + height2, 302, 5);
		}
	}

	private static void createBackground() {
		int i;
		int divWidth = screenWidth + 3 >> 2;
		int divHeight = screenHeight + 3 >> 2;
		gradientImage = Image.createImage(divWidth, divHeight);
		Graphics graphics = gradientImage.getGraphics();
		i = 0;
		while (i < divWidth) {
			int pivot = divHeight * (divWidth - i) / divWidth;
			if (pivot > 0) {
				graphics.setColor(0x0077AB);
				graphics.fillRect(i, 0, 1, pivot);
			}
			if (pivot < divHeight) {
				graphics.setColor(0xF56D00);
				graphics.fillRect(i, pivot, 1, divHeight - pivot);
			}
			i++;
		}
		footerBar = new Sprite();
		footerLayer = new Sprite();

	}

	private static void resetState2() {
		mode = 0;
		frameCounter2 = 0;
	}

	private static void setMode(byte newMode) {
		frameCounter2 = 0;
		mode = newMode;
	}

	private static void setBounds(int x, int y, int width, int height, int flags) {
		anchorX = x;
		anchorY = y;
		blockWidth = width;
		anchorX2 = width;
		blockHeight = height;
		anchorY2 = height;
		alignFlags = flags;
	}

	private static void setCaption(String caption) {
		headerRows = null;
		headerBlockHeight = 0;
		if (caption != null) {
			headerRows = wrapText(caption, anchorX2 - 8 - 8);
			headerBlockHeight += 8 + headerRows[1].length * fontHeight + 8;
		}
		blockHeight = anchorY2 - headerBlockHeight;
	}

	private static void showMessage(String text, String caption, int boxKind, byte align) {
		screenType = 2;
		hasHeader = false;
		itemChars = null;
		detailRows = null;
		headerRows = null;
		firstLine = 0;
		blockWidth = anchorX2;
		blockHeight = anchorY2;
		setCaption(caption);
		int textWidth = blockWidth - 8 - 8;
		int textHeight = blockHeight - 32;
		visibleLines = textHeight / fontHeight;
		detailRows = wrapText(text, textWidth);
		if (visibleLines < detailRows[1].length) {
			hasHeader = true;
			textHeight -= 8 + 4;
			visibleLines = textHeight / fontHeight;
			blockHeight -= 8 + 4;
			pulsePhase = 0;
			pulseDirection = false;
		} else {
			blockHeight -= 8 + 8;
			if (align > 0) {
				blockHeight = detailRows[1].length * fontHeight + 8 + 8;
			}
			if (align == 2) {
				anchorY2 = headerBlockHeight + blockHeight;
			}
		}
		boxType = boxKind;
		needsRedraw = true;
	}

	private static void showList(String[] listItems, String caption) {
		screenType = 1;
		animTick = 251;
		hasHeader = false;
		itemChars = null;
		detailRows = null;
		headerRows = null;
		firstLine = 0;
		cursorRow = 0;
		items = listItems;
		itemChars = new char[listItems.length][];
		for (int i = itemChars.length - 1; i > -1; i--) {
			itemChars[i] = items[i].toCharArray();
		}
		blockWidth = anchorX2;
		blockHeight = anchorY2;
		setCaption(caption);
		int textHeight = blockHeight;
		visibleLines = textHeight / charWidth;
		if (visibleLines < itemChars.length) {
			hasHeader = true;
			textHeight -= 8 + 4;
			blockHeight -= 8 + 4;
			visibleLines = textHeight / charWidth;
			pulsePhase = 0;
			pulseDirection = false;
		}
		boxType = 3;
		needsRedraw = true;
	}

	private static void setItems(String[] listItems) {
		items = listItems;
		for (int i = itemChars.length - 1; i > -1; i--) {
			itemChars[i] = items[i].toCharArray();
		}
	}

	private static void showHint(String text, int x, int y, int width, int height, int flags) {
		screenType = 3;
		hasHeader = false;
		items = null;
		itemChars = null;
		detailRows = null;
		headerRows = null;
		itemIndex = 0;
		textOffset = 0;
		setBounds(x, y, width, screenHeight, flags);
		setCaption(text);
		blockHeight = Math.max(height + 1, 6);
		anchorY2 = headerBlockHeight + blockHeight;
		needsRedraw = true;
	}

	private static void showNumberedList(String[] labels, int[] numbers, String title) {
		itemChars = null;
		detailRows = null;
		headerRows = null;
		int textWidth = blockWidth
				- (8 + 8);
		final int charW = charAdvance(' ');
		final StringBuffer buf = new StringBuffer(500);
		// first loop gets the widest row number so the numbers can be padded
		String[] id = new String[numbers.length];
		int rowLength = 0;
		for (int i = 0; i < numbers.length; i++) {
			id[i] = String.valueOf(i + 1);
			rowLength = Math.max(rowLength, measureText(id[i]));
		}
		int numWidth = rowLength + measureText(". ");
		for (int i = 0; i < numbers.length; i++) {
			String num = String.valueOf(numbers[i]);
			int spaceWidth = textWidth - 1 - numWidth - measureText(labels[i]) - measureText(num);
			// right alignment for id
			int padding = rowLength - measureText(id[i]);
			while (--padding >= 0) {
				buf.append('\u0002');
			}
			buf.append(id[i]).append(". ").append(labels[i]);
			int spaceCount = spaceWidth / charW;
			spaceWidth -= spaceCount * charW;
			while (--spaceCount >= 0) {
				buf.append(' ');
			}
			while (--spaceWidth >= 0) {
				buf.append('\u0002');
			}
			buf.append(num).append('\n');
		}
		final String nuStr = buf.toString();

		showMessage(nuStr, null, 20, (byte) 0);
	}

	private static String getSelectedItem() {
		String selected = null;
		if (screenType == 1) {
			selected = items[cursorRow];
		}
		return selected;
	}

	private static void selectIndex(int index) {
		if (screenType == 1) {
			cursorRow = (index + items.length) % items.length;
			if (cursorRow < firstLine) {
				firstLine = cursorRow;
				return;
			}
			if (cursorRow >= firstLine + visibleLines) {
				firstLine = cursorRow - visibleLines + 1;
				return;
			}
		}
	}

	private static void updateState(int dt) {
		if (needsRedraw) {
			final boolean anyHeld = (heldKeys != 0);
			final boolean leftHeld = isKeyHeld(256);
			final boolean rightHeld = isKeyHeld(128);

			if (hasHeader) {
				if (pulseDirection) {
					pulsePhase += dt << 1;
					if (pulsePhase >= 1024) {
						pulsePhase = 1024 - (pulsePhase % 1024);
						pulseDirection = !pulseDirection;
					}
				} else {
					pulsePhase -= dt << 1;
					if (pulsePhase <= 0) {
						pulsePhase = (-pulsePhase) % 1024;
						pulseDirection = !pulseDirection;
					}
				}
				highlightR = (188 * (1024 - pulsePhase) + 255 * pulsePhase) >> 10;
				green = (88 * (1024 - pulsePhase) + 217 * pulsePhase) >> 10;
				blue = (0 * (1024 - pulsePhase) + 57 * pulsePhase) >> 10;
			}
			switch (screenType) {
				case 1: {
					final int prevCursor = cursorRow;
					if (leftHeld) {
						selectIndex(cursorRow - 1);
					} else if (rightHeld) {
						selectIndex(cursorRow + 1);
					}
					if (prevCursor == cursorRow) {
						animTick += dt;
						while (animTick >= (500)) {
							animTick -= 500;
						}
					} else {
						animTick = 251;
					}
					activeMenu = null;
					break;
				}
				case 2: {
					if (leftHeld) {
						firstLine -= visibleLines - 1;
					} else if (rightHeld) {
						firstLine = Math.min(firstLine + visibleLines - 1, detailRows[1].length - visibleLines);
					}
					if (firstLine < 0) {
						firstLine = 0;
					}
					break;
				}
				case 4:
					if (!keyHeld[0]) {
						startTimer(0, textOffset);
					} else if (updateTimer(0, dt) || anyHeld) {
						screenType = 5;
						break;
					}
					break;
			}
		}
	}

	private static int alignX(int x, int size, int flags) {
		if ((flags & (1 | 2)) != 0) {
			x -= size >> 1;
		} else if ((flags & (8 | 32)) != 0) {
			x -= size;
		}
		return x;
	}

	private static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
		int midWidth;
		int midHeight;
		if (hasBorders) {
			boolean clipped = false;
			final int clipX = graphics.getClipX();
			final int clipY = graphics.getClipY();
			final int clipWidth = graphics.getClipWidth();
			final int clipHeight = graphics.getClipHeight();
			borderSprites[2].draw(graphics, x, y, 20);
			borderSprites[3].draw(graphics, x + width - borderSprites[3].getFrameWidth(), y, 20);
			borderSprites[0].draw(graphics, x, y + height - borderSprites[0].getFrameHeight(), 20);
			borderSprites[1].draw(graphics, x + width - borderSprites[1].getFrameWidth(),
					y + height - borderSprites[1].getFrameHeight(), 20);

			midHeight = height - (borderSprites[2].getFrameHeight() + borderSprites[0].getFrameHeight());
			midWidth = width - (borderSprites[2].getFrameWidth() + borderSprites[3].getFrameWidth());

			if ((midHeight > 0) && (midHeight < borderSprites[6].getFrameHeight())) {
				clipped = true;
				graphics.setClip(x, y + borderSprites[2].getFrameHeight(), width, midHeight);
			}
			for (int i = 0; i < midHeight; i += borderSprites[6].getFrameHeight()) {
				if (i + borderSprites[6].getFrameHeight() > midHeight) {
					i = midHeight - borderSprites[6].getFrameHeight();
				}
				borderSprites[6].draw(graphics, x, i + y + borderSprites[2].getFrameHeight(), 20);
				borderSprites[7].draw(graphics, x + width - borderSprites[2].getFrameWidth(),
						i + y + borderSprites[2].getFrameHeight(), 20);
			}
			if (clipped
					|| ((midWidth > 0) && (midWidth < borderSprites[5].getFrameHeight()))) {
				clipped = true;
				graphics.setClip(x + borderSprites[2].getFrameWidth(), y, midWidth, height);
			}
			for (int i = 0; i < midWidth; i += borderSprites[5].getFrameWidth()) {
				if (i + borderSprites[5].getFrameWidth() > midWidth) {
					i = midWidth - borderSprites[5].getFrameWidth();
				}
				borderSprites[5].draw(graphics, i + x + borderSprites[2].getFrameWidth(), y, 20);
				borderSprites[4].draw(graphics, i + x + borderSprites[2].getFrameWidth(),
						y + height - borderSprites[2].getFrameHeight(),
						20);
			}
			if (clipped) {
				graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			}
			if (midWidth > 0 && midHeight > 0) {
				graphics.setColor(0xFFCE45);
				graphics.fillRect(x + borderSprites[2].getFrameWidth(),
						y + borderSprites[2].getFrameHeight(), midWidth, midHeight);
			}
		} else {
			graphics.setColor(0xFFCE45);
			graphics.fillRect(x, y, width, height);
		}
	}

	private static void drawLines(char[][] lines, Graphics graphics, int firstLine,
			int lineCount, int x, int y,
			int flags) {
		int length = lines[1].length;
		if (firstLine + lineCount > length) {
			lineCount = length - firstLine;
		}
		switch (flags & 0x32) {
			case 2:
				final int pivotY = fontHeight * lineCount;
				y -= pivotY >> 1;
				break;
			case 32:
				y -= fontHeight * lineCount;
				break;
		}
		for (int i = 0; i < lineCount; i++) {
			drawGlyphs(graphics, lines[0], lines[1][i + firstLine],
					lines[2][i + firstLine], x, y, 0, 0, screenWidth,
					screenHeight, flags & (0x8 | 0x4 | 0x1) | 0x10);
			y += fontHeight;
		}
	}

	private static void drawSkewedLines(Graphics graphics, int x, int x2, int y, int w, int w2, int h) {
		for (int i = y; i <= h; i++) {
			final int x3 = (((x << 10) + 512) + (((w - x) * (i - y)) << 10) / (h - y)) >> 10;
			final int x4 = (((x2 << 10) + 512) + (((w2 - x2) * (i - y)) << 10) / (h - y)) >> 10;
			graphics.drawLine(x3, i, x4, i);
		}
	}

}
