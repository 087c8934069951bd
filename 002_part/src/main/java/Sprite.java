/*
 * Animates a frame set and draws bitmap text with it. load takes a Frame and its Cell array from
 * Frame.acquireCells, tick steps frameIndex with a delay and status bits, and paint draws the
 * current frame at posX, posY. Five static slot lists, kept in ascending priority by
 * insertIntoSlot, let tickAll and paintAll drive many sprites. For text, character code c is drawn
 * as frame c - 33: '|' starts a line, '¤' toggles bold and '_' toggles strikethrough. wrapText,
 * drawTextLine and measureText share the bold, defaultBold, carryBold and measuring fields, so
 * each wrapped line starts in the bold state the previous one ended with.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {
	/**
	 * Link to the next sprite in the same slot list, written only by insertIntoSlot.
	 */
	private Sprite next;
	public int formatIndex;
	public int priority;
	public int[] layerIndices;
	public byte[] layerFlags;
	public byte[] layerModes;
	public Frame spriteData;
	public Cell[] layers;
	public int sequenceIndex;
	public int frameIndex;
	/**
	 * Status bits as used here. 1 hides the sprite from paint, and 2 is set while a frame is being
	 * held. 4 marks the end of a sequence, and 8 stops frame advancing. 32 and 64 become transform
	 * bits 1 and 2 for painting.
	 */
	private int flags;
	/**
	 * Ticks left before frameIndex advances, reloaded from spriteData.getType(sequenceIndex).
	 */
	private int frameDelay;
	public int posX;
	public int posY;
	/**
	 * Widths of the words on the line wrapText is scanning, 50 entries. They are used to place
	 * each word of a justified line.
	 */
	public int[] wordWidths;

	/**
	 * defaultBold is the bold state at the start of the current line while measuring. carryBold
	 * passes that state on to a later wrapText call that resumes at a non-zero start.
	 */
	public boolean defaultBold;
	public boolean carryBold;
	/**
	 * True only during wrapText. It makes measureText and drawTextLine start from defaultBold
	 * instead of false or the 16384 flag bit.
	 */
	public boolean measuring;
	public boolean bold;
	public int currentIndex;
	public int scratch;
	public int mapIndex;
	
	public byte []extraData;
	public byte []auxData;

	/**
	 * Heads of singly linked sprite lists, one per slot, each ordered by ascending priority.
	 */
	private static Sprite[] slotHeads;
	
    public Sprite() {
    	bold = false;

    }

	public Sprite(int formatIndex) {
    	bold = false;

		setFormat(formatIndex);
	}

	public Sprite(int formatIndex, int[] layerIndices, byte[] layerFlags, byte[] layerModes) {
    	bold = false;

		loadDefault(formatIndex,  layerIndices, layerFlags, layerModes);
	}

	/**
	 * load clears flags, so they are saved and restored around it. The sequence and frame still go
	 * back to 0.
	 */
	public void reload() {
		int flags = this.flags;
		load(formatIndex, layerIndices, layerFlags, layerModes, 15);
		this.flags = flags;
	}

	/**
	 * Releases any previous frame and cells first. Element 0 of the acquired pair is the Frame and
	 * element 1 is the Cell array. A null index, flag or mode array falls back to the frame's own
	 * headerInts, groupFlags or spare.
	 */
	public void load(int formatIndex, int[] layerIndices, byte[] layerFlags, byte[] layerModes, int priority) {
		release();

		this.formatIndex = formatIndex;

		Object[] layerData = Frame.acquireCells(formatIndex, layerIndices, layerFlags, layerModes, priority);
		this.spriteData = (Frame) layerData[0];
		this.layers = (Cell[]) layerData[1];

		this.layerIndices = layerIndices;
		this.layerFlags = layerFlags;
		this.layerModes = layerModes;

		if (this.layerIndices == null) this.layerIndices = spriteData.headerInts;
		if (this.layerFlags == null) this.layerFlags = spriteData.groupFlags;
		if (this.layerModes == null) this.layerModes = spriteData.spare;

		sequenceIndex = 0;
		frameIndex = 0;
		flags = 0;
		frameDelay = 0;
	}

	public void loadDefault(int formatIndex, int[] layerIndices, byte[] layerFlags, byte[] layerModes) {
		load(formatIndex, layerIndices, layerFlags, layerModes, 15);
	}

	public void setFormat(int formatIndex) {
		load(formatIndex, null, null, null, 15);
	}

	/**
	 * Reads one record: a group count byte, that many group bytes, a 4-byte format index, x, y,
	 * horizontal and vertical blend bytes, then a sequence byte. With a count of 2 the record is
	 * 1+2+4+4+1 = 12 bytes. The return value is the position after the bytes read; after an
	 * exception it is the position reached before it.
	 */
	public int readFromBytes(byte[] data, int pos) {
		try {	
	
				short groupCount = (short) (Decompressor.readUnsignedByte(data, pos++) & 0xFF);
				byte[] groups = (groupCount == 0) ? null : new byte[groupCount];
	
				for (int i = 0; i < groupCount; i++) {
					groups[i] = data[pos++];
				}
				
				int formatIndex = Decompressor.readInt(data, pos);
		
				pos += 4;
	
				int x = Decompressor.readUnsignedByte(data, pos++);
				int y = Decompressor.readUnsignedByte(data, pos++);
	
				boolean hBlend = Decompressor.readUnsignedByte(data, pos++) != 0;
				boolean vBlend = Decompressor.readUnsignedByte(data, pos++) != 0;
	
				byte[] modes = new byte[8];
	
				for (int i = 0; i < modes.length; i++) {
					// Each of the eight entries is 1 << (h + 2v): 1 with no blend, 2 horizontal
					// only, 4 vertical only and 8 both.
					modes[i] = (byte) (1 << ((hBlend ? 1 : 0) + (vBlend ? 2 : 0)));
				}
	
				// modes goes in as layerFlags and groups as layerModes. A zero group count leaves
				// groups null, so spriteData.spare is used.
				loadDefault(formatIndex, null, modes, groups);
	
				posX = x;
				posY = y;
				// Set after loadDefault, because load clears flags.
				setFlag(32, hBlend);
				setFlag(64, vBlend);
				setSequence(Decompressor.readUnsignedByte(data, pos++));
	
		} catch (Exception e) {

e.printStackTrace();			
			System.out.println("error description:"+e);
			
		}
		return pos;
	}

	public void setLayerFlags(int index, int flags) {
		// The one-entry array becomes layerModes, and the format is reloaded with the frame's
		// default indices and flags.
		layerModes = new byte[] { (byte) flags };
		loadDefault(index, null, null, layerModes);
	}

	public void setLayerIndex(int layerIndex, int layerIndexValue, int formatIndex) {
		layerIndices[layerIndex] = layerIndexValue;
		// Rebuilds only this layer's cells, keeping its current mode.
		updateLayer(layerIndex, layerModes[layerIndex], formatIndex);
	}

	/**
	 * Layer n owns the four Cell slots n*4 to n*4+3. Its old cells are released before Cell.create
	 * builds four replacements, which are copied into those slots. Exceptions are printed and not
	 * rethrown.
	 */
	public void updateLayer(int layerIndex, int layerBitValue, int formatIndex) {
		Cell[] cells = null;

		try {	
			// A zero mode on layer 0 is stored as 8.
			if (layerIndex == 0 && layerBitValue == 0) {
				layerModes[layerIndex] = 8;
			} else {
				layerModes[layerIndex] = (byte) layerBitValue;
			}



			for (int offset = 0; offset < 4; offset++) {
				Cell cell = layers[layerIndex * 4 + offset];

				if (cell != null) cell.release();
			}

			cells = Cell.create(new int[] { layerIndices[layerIndex] }, new byte[] { layerFlags[layerIndex] }, new byte[] { layerModes[layerIndex] }, formatIndex);

			System.arraycopy(cells, 0, layers, layerIndex * 4, 4);

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("25 error description:"+e);

		}
	}

	/**
	 * Rebuilds layers 0 to 2, so the index, flag and mode arrays need at least three entries.
	 */
	public void updateAllLayers(int formatIndex) {
		for (int layerIndex = 0; layerIndex < 3; layerIndex++) {
			updateLayer(layerIndex, layerModes[layerIndex], formatIndex);
		}
	}

	/**
	 * Fields are nulled after release, so a second call does nothing.
	 */
	public void release() {
		if (spriteData != null) {
			spriteData.release();
			spriteData = null;
		}

		if (layers != null) {
			for (int i = 0; i < layers.length; i++) {
				if (layers[i] != null) layers[i].release();
			}

			layers = null;
		}
	}

	public void paint(Graphics g) {
		if (spriteData == null) return;

		if (!hasFlag(1)) {
			// Frames of a sequence start at entry 1 of its pieceData row, hence frameIndex + 1.
			// Flags 32 and 64 give transform 1, 2 or 3.
			paintFrame(g, spriteData.pieceData[sequenceIndex][frameIndex + 1], posX, posY, (hasFlag(32) ? 1 : 0) + (hasFlag(64) ? 2 : 0));
		}
	}

	/**
	 * Walks the frame's piece list from last to first and paints only entries whose getPieceFlags
	 * value is 1.
	 */
	public void paintFrame(Graphics g, int frameIndex, int x, int y, int flags) {
		int attributeIndex = spriteData.pieceFlags[frameIndex].length;

		while (--attributeIndex >= 0) {
			if (spriteData.getPieceFlags(frameIndex, attributeIndex) != 1) continue;
			spriteData.paint(layers, spriteData.pieceFlags[frameIndex][attributeIndex], g, x, y, layerModes, flags);
		}
	}

	/**
	 * When flag 8 is clear and the delay has run out, the frame advances and the delay is
	 * reloaded. A row of length 4 has frames 0 to 2, so reaching 3 ends the sequence. A
	 * transformed sequence then holds its last frame with flag 2, and any other restarts at 0.
	 * Flag 4 is set after reset, so it stays set even when the sequence loops. With flag 8 set,
	 * only the status bits are updated.
	 */
	public void tick() {
		if (!hasFlag(8)) {
			if (frameDelay <= 0) {
				frameIndex++;
				frameDelay = spriteData.getType(sequenceIndex);
				setFlag(2, false);

				if (frameIndex >= spriteData.pieceData[sequenceIndex].length - 1) {
					if (spriteData.isTransformed(sequenceIndex)) {
						frameIndex--;
						setFlag(2, true);
					} else {
						reset();
					}

					setFlag(4, true);
				}
			} else {
				frameDelay--;
				setFlag(2, true);
			}
		} else {
			if (frameDelay <= 0) {
				if (frameIndex >= spriteData.pieceData[sequenceIndex].length - 1) setFlag(4, true);
			} else {
				setFlag(2, true);
			}
		}
	}

	public void setFlag(int flagMask, boolean enabled) {
		if (enabled) {
			flags |= flagMask;
		} else {
			flags &= ~flagMask;
		}
	}

	/**
	 * True only if every bit of the mask is set.
	 */
	public boolean hasFlag(int flagMask) {
		return (flags & flagMask) == flagMask;
	}

	public void reset() {
		frameIndex = 0;
		// The first frame gets its full delay, and the hold and end bits are cleared.
		frameDelay = spriteData.getType(sequenceIndex);
		setFlag(2, false);
		setFlag(4, false);
	}

	public void setSequence(int i) {
		// Ignored until a frame set is loaded.
		if (spriteData == null) return;

		sequenceIndex = i;
		reset();
	}

	public void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	static {
		slotHeads = new Sprite[5];
	}

	/**
	 * Only drops the list heads and does not release any sprite's resources.
	 */
	public static void clearAll() {
		for (int i = 0; i < slotHeads.length; i++) {
			slotHeads[i] = null;
		}
	}

	public static void tickAll() {
		for (int i = 0; i < slotHeads.length; i++) {
			Sprite current = slotHeads[i];

			while (current != null) {
				current.tick();
				current = current.next;
			}
		}
	}

	/**
	 * Paints one slot in list order, lowest priority first.
	 */
	public static void paintAll(Graphics g, int slotIndex) {
		Sprite current = slotHeads[slotIndex];

		while (current != null) {
			current.paint(g);
			current = current.next;
		}
	}

	/**
	 * Keeps the slot list in ascending priority. With one sprite already in the list, a new sprite
	 * of equal priority goes before it. With two or more, it goes after all equal ones. For
	 * example, 7 inserted into 5, 10 lands between them. The sprite is not unlinked from any list
	 * it is already in.
	 */
	public final void insertIntoSlot(int slotIndex) {
		Sprite current = slotHeads[slotIndex];

		if (current == null) {
			next = null;
			slotHeads[slotIndex] = this;
		} else if (current.next == null) {
			if (priority <= current.priority) {
				next = current;
				slotHeads[slotIndex] = this;
			} else {
				next = null;
				current.next = this;
			}
		} else {
			Sprite previous = null;

			while (current != null && priority >= current.priority) {
				previous = current;
				current = current.next;
			}

			next = current;

			if (previous == null) {
				slotHeads[slotIndex] = this;
			} else {
				previous.next = this;
			}
		}
	}

	/**
	 * Returns the number of '|' characters plus one, so "a|b|c" gives 3. The count is held in a
	 * byte.
	 */
	public static final byte countSegments(String text) {
		byte count = 1;
		int i = -1;

		if (text.indexOf('|', 0) == -1) return (byte) 1;

		while ((i = text.indexOf('|', i + 1)) > -1) {
			count = (byte) (count + 1);
			if (i >= text.length()) break;
		}

		return (byte) count;
	}

	/**
	 * wrapWidth is passed on as drawTextLine's flags argument, so its bits choose alignment and
	 * bold. drawTextLine then breaks lines only at '|'.
	 */
	public void drawText(Graphics g, String text, int x, int y, int lineSpacing, int wrapWidth) {
		if (Fonts.instances != null && text.indexOf('[') > -1) {
			text = expandBrackets(text, Fonts.instances[Fonts.activeIndex].flags, null, 0);
		}

		drawTextLine(g, text, 0, text.length(), x, y, lineSpacing, wrapWidth);
	}

	/**
	 * Keeps one side of each "[a:b]" group: "x[a:b]y" gives "xay" when font flag 16 is set and
	 * "xby" otherwise. A group with no colon, such as "[c]", gives "c" either way. fontFlags,
	 * titleOffset and varIndex are not read.
	 */
	public static String expandBrackets(String text, int fontFlags, short[] titleOffset, int varIndex) {
        StringBuffer newText = new StringBuffer();
        int lastIndex = 0;
        boolean inBrackets = false;
        int closeBracket = 0;
    
        for (int i = 0; i < text.length(); i++) {
            
            char c = text.charAt(i);
            if (c == '[') {
                // Add text before bracket
                newText.append(text.substring(lastIndex, i));
                
                int colon = text.indexOf(':', i);
                // A colon after the next ']' belongs to a later part of the text, so it is treated
                // as absent.
                if (colon == -1 || text.indexOf(']', i) != -1 && colon > text.indexOf(']', i)) colon = i;
                
                // flag 16 of the current font keeps the text before the colon, otherwise the text after it
                i = Fonts.instances[Fonts.activeIndex].hasFlag(16) ? i : colon;

                lastIndex = i + 1;
                inBrackets = true;
                closeBracket = ']';
            } else if (c == ':' && inBrackets || c == closeBracket) {
    
                // Add text before closing bracket (or colon)
                newText.append(text.substring(lastIndex, i));
                
                i = text.indexOf(closeBracket, i); 
                // With no closing bracket the rest of the text is the skipped part.
                if (i == -1) i = text.length() - 1;
                lastIndex = i + 1;
                inBrackets = false;
            }
        }
        
        // Add remaining text
        newText.append(text.substring(lastIndex, text.length()));
        return newText.toString();
        
    }

	/**
	 * Flag 8 right-aligns the text to end at startX, and flag 1 centres it: a width of 20 at
	 * startX 50 starts at 40. Each '|' re-measures the next segment, realigns it and moves down by
	 * lineSpacing.
	 */
	public void drawTextLine(Graphics g, String text, int index, int length, int startX, int startY, int lineSpacing, int flags) {
		if (length == 0) return;

		int endIndex = Math.min(index + length, text.length());
		int x = startX;
		int y = startY;
		// measureText overwrites bold, so the starting bold state is set only after it.
		int lineWidth = measureText(text, index, length);
		boolean strikethrough = false;
		bold = false;

		if (measuring) {
			bold = defaultBold;
		} else {
			bold = (flags & 16384) != 0;
		}

		if ((flags & 8) != 0) {
			x -= lineWidth;
		} else
		if ((flags & 1) != 0) {
			x -= lineWidth >> 1;
		}

		for (int i = index; i < endIndex; i++) {
			char c = text.charAt(i);
			int charWidth;

			switch (c) {
				case ' ':
					// A space advances 3 pixels in all, counting the gap added after every
					// character.
					charWidth = 2;
					break;

				case '_':
					strikethrough = (strikethrough ? false : true);
					continue;

				case '\\':
					continue;

				case '¤':
					bold = !bold;
					continue;

				case '|':
					// Measuring sets bold, so the bold state of the text drawn is kept around it.
					boolean wasBold = bold;
					lineWidth = measureText(text, i + 1, endIndex);
					bold = wasBold;

					if ((flags & 8) != 0) {
						x = startX - lineWidth;
					} else
					if ((flags & 1) != 0) {
						x = startX - (lineWidth >> 1);
					} else {
						x = startX;
					}

					y += lineSpacing;
					continue;

				default:
					// Codes below 33 or past the glyph table draw nothing and advance 3 like a
					// space.
					if (c - 33 >= spriteData.pieceFlags.length || c < 33) {
						charWidth = 2;
					} else {
						charWidth = charWidth(c);
						paintFrame(g, c - 33, x, y, 0);

						// Bold draws the glyph a second time one pixel to the right, making it one
						// pixel wider.
						if (bold) {
							paintFrame(g, c - 33, x + 1, y, 0);
							charWidth++;
						}
					}

					break;
			}

			if (strikethrough) {
				int oldColor = g.getColor();
				// The strikethrough colour is taken from sequenceIndex.
				g.setColor(sequenceIndex);
				g.drawLine(x, y + 1, x + charWidth, y + 1);
				g.setColor(oldColor);
			}

			x += charWidth + 1;
		}

		if (measuring) {
			// Saves the bold state reached at the end of the line for the next line.
			defaultBold = bold;
		}
	}

	public int drawTextWrapped(Graphics g, String text, int x, int y, int width, int maxLines, int lineSpacing, int flags) {
		if (Fonts.instances != null && text.indexOf('[') > -1) {
			// Prints the text before and after bracket expansion.
			System.out.println("before: "+text);
			text = expandBrackets(text, Fonts.instances[Fonts.activeIndex].flags, null, 0);
			System.out.println("after "+text);
		}

		return wrapText(g, text, 0, text.length(), x, y, width, maxLines, lineSpacing, flags);
	}

	/**
	 * Scans word by word, breaking at '|', at '/' (which also stops after that line), at text end,
	 * or when a word overflows wrapWidth. Flag 65536 only counts lines and returns the count.
	 * Otherwise it returns the index to resume from when maxHeight is filled, or -1 when all text
	 * is used.
	 */
	public int wrapText(Graphics g, String text, int start, int counterLength, int x, int y, int wrapWidth, int maxHeight, int lineSpacing, int flags) {
		measuring = true;
		int endIndex = Math.min(text.length(), start + counterLength);
		int lineStart = start;
		int i = 0;
		int wordStart = 0;
		int lineWidth = 0;
		int wordWidth = 0;
		int lineCount = 0;
		int wordBreaks = 0;
		boolean forceBreak = false;
		int startY = y + maxHeight;
		int startX = x;
		boolean countOnly = (flags & 65536) != 0;
		boolean continueBold = false;

		bold = (flags & 16384) != 0;

		if (start == 0) defaultBold = (flags & 16384) != 0;
		if (start != 0) defaultBold = carryBold;

		bold = defaultBold;
		// The first line is drawn one lineSpacing below y. With y 0, spacing 10 and maxHeight 30,
		// lines go at 10 and 20, then y reaches 30 and the call returns.
		y = y + lineSpacing;

		byte wordCountIndex = 0;

		if (wordWidths == null) {
			wordWidths = new int[50];
		}

		for (i = start; i < endIndex; i++) {
			char c = text.charAt(i);
			boolean shouldWrap = false;
			boolean cut = false;
			// Flag bit 4 or 8 justifies lines broken by overflow. Lines ending at '|', '/', a cut
			// or text end are drawn plainly.
			boolean wrapAvoidable = (flags & 12) != 0;

			switch (c) {
				case ' ':
					// The finished word and its 3-pixel space are added to the line width.
					lineWidth += wordWidth + 2 + 1;
					wordStart = i;
					wordWidths[wordCountIndex++] = wordWidth;
					wordWidth = 0;
					continueBold = bold;
					wordBreaks++;
					break;

				case '|':
					shouldWrap = true;
					wordStart = i;
					continueBold = bold;
					wordWidths[wordCountIndex++] = wordWidth;
					wordWidth = 0;
					wrapAvoidable = false;
					break;

				case '/':
					shouldWrap = true;
					wordStart = i;
					continueBold = bold;
					wordWidths[wordCountIndex++] = wordWidth;
					wordWidth = 0;
					wrapAvoidable = false;
					forceBreak = true;
					break;

				case '\\':
				case '_':
					break;

				case '¤':
					continueBold = bold;
					bold = !bold;
					break;

				default:
					wordWidth += charWidth(c) + 1;

					if (bold) {
						wordWidth++;
					}

					break;
			}

			// The -1 drops the gap after the last character. Line width 30 plus word width 12
			// gives 41, which breaks a 40-pixel line.
			if (lineWidth + wordWidth - 1 > wrapWidth) {
				shouldWrap = true;
				// A word wider than the whole line is cut before the character that overflows it,
				// and the next line goes on from that character.
				if (wordStart <= lineStart) {
					wordStart = i;
					cut = true;
					wrapAvoidable = false;
				}
			}

			if (i == endIndex - 1) {
				shouldWrap = true;
				wordStart = i + 1;
				wrapAvoidable = false;
			}

			if (shouldWrap) {
				// Restores the bold state at the last break point, because the characters after it
				// are scanned again.
				bold = continueBold;

				lineCount++;

				if (!wrapAvoidable) {
					if (wordStart - lineStart > 0) {
						if (!countOnly) {
							int lineFlags = flags;

							if ((lineFlags & 12) != 0) {
								// Right alignment is removed for justified lines and for plain
								// lines drawn with justification flags.
								lineFlags &= ~8;
							}

							drawTextLine(g, text, lineStart, wordStart - lineStart, startX, y, 0, lineFlags | 131072);
						}
					}
				} else {
					// The space before the overflowing word is not a gap inside the line.
					wordBreaks--;

					if (!countOnly) {
						// justified line: spread the remaining width over the gaps between words
						int extraSpace = wrapWidth - lineWidth + wordBreaks * 3;
						int spaceIndex = lineStart;
						int xPos = startX;
						int adjust = 0;
						int spaceCount = wordBreaks;

						while (true) {
							int previousIndex = spaceIndex;
							spaceIndex = text.indexOf(" ", previousIndex + 1);

							if (spaceIndex > wordStart || spaceIndex == -1) break;

							// Each gap gets the remaining extra space divided by the gaps left, so
							// 10 over 3 gaps gives 3, 3 and 4. xPos then moves by that share plus
							// the word's recorded width.
							int spaceNeeded = extraSpace / Math.max(spaceCount--, 1);
							extraSpace -= spaceNeeded;
							drawTextLine(g, text, previousIndex, (spaceIndex > -1 ? spaceIndex : wordStart) - previousIndex, xPos, y, 0, (flags & ~8) | 131072);
							xPos += spaceNeeded + wordWidths[adjust++];
						}
					}
				}

				// The break character itself is skipped, unless the line was cut inside a word.
				lineStart = cut ? wordStart : wordStart + 1;
				lineWidth = 0;
				y += lineSpacing;
				wordBreaks = 0;
				wordCountIndex = 0;

				if (y >= startY || forceBreak) {
					if (countOnly) {
						bold = false;
						measuring = false;
						return lineCount;
					}

					measuring = false;

					if (lineStart < endIndex) {
						// Lets a later call that resumes at the returned index start in this
						// line's bold state.
						carryBold = defaultBold;
					}

					return (lineStart < endIndex) ? lineStart : -1;
				}

				bold = continueBold;
				defaultBold = continueBold;
				wordWidth = 0;
				// Scanning resumes after the break character (at the cut), so a word that
				// overflowed is measured again on the new line.
				i = cut ? wordStart - 1 : wordStart;
			}
		}

		measuring = false;

		if (countOnly) {
			return lineCount;
		}

		return -1;
	}

	/**
	 * A character's width is byte 2 of the index entry for the last piece of its frame. It is 2
	 * when the frame has no pieces or the code has no glyph.
	 */
	public final int charWidth(int code) {
		if (code >= 33 && (code - 33) < spriteData.pieceFlags.length) {
			if (spriteData.pieceFlags[code - 33].length == 0) return 2;

			int frameIdx = spriteData.pieceFlags[code - 33][spriteData.pieceFlags[code - 33].length - 1];
			int indexTable = spriteData.pieceIndices[Frame.getAttribute(frameIdx, 2)][Frame.getAttribute(frameIdx, 5)];

			return Frame.getByte(indexTable, 2);
		}

	return 2;

	}

	public final int textWidth(String text) {
		return measureText(text, 0, text.length());
	}

	/**
	 * Uses the same widths as drawing: a space is 3, a glyph its width plus 1, and bold adds 1
	 * more. '_' and '\\' add nothing, and measuring stops at the first '|'. It also leaves the
	 * bold field set to the state reached, so glyph widths 4 and 5 for "ab" give 11.
	 */
	public final int measureText(String text, int start, int length) {
		int endIndex = Math.min(text.length(), start + length);
		int width = 0;
		int i = 0;

		bold = false;

		if (measuring) {
			bold = defaultBold;
		}

		for (i = start; i < endIndex; i++) {
			char c = text.charAt(i);

			switch (c) {
				case ' ':
					width += 2 + 1;
					break;

				case '_':
				case '\\':
					break;

				case '|':
					return width;

				case '¤':
					bold = !bold;
					break;

				default:
					width += charWidth(c) + 1;

					if (bold) {
						width++;
					}

					break;
			}
		}

		return width;
	}
}
