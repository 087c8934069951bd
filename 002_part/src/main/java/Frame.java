/*
 * Reads packed binary resources through up to 16 per-index DataInputStreams, tracking how many
 * bytes each has consumed so readers can skip forward or reopen to go back, and can hold a whole
 * resource in memory instead. Resource 0 begins with a table of chunk locations, each packing a
 * stream index in its upper 12 bits and a byte position in its lower 20. A Frame seeks to a chunk
 * with loadHeader, then reads fields straight from the stream or, after loadData, from its own
 * byte array. acquireCells parses a frame's group, flag and piece tables once and shares the
 * parsed frame through a reference-counted cache keyed by frame index. paint uses those tables to
 * position and draw one piece.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Frame {
  /**
   * Whole-resource copies; once an entry is set, open reads from it instead of the resource.
   */
  private static byte[][] cachedData = new byte[16][];
  public byte[] data;
  private int readPos;
  /**
   * Bytes consumed from each stream since it was last opened; skipTo compares against this to
   * decide whether it must reopen.
   */
  private static int[] positions = new int[16];
  private int baseOffset;
  private static Hashtable frameCache = new Hashtable(20);
  public int frameIndex;
  public int dataSize;
  public int[] headerInts;
  public int[] offsets;
  public byte[] groupFlags;
  public int[][] pieceIndices;
  public byte[] spare;
  public byte[][] pieceData;
  public int[][] pieceFlags;
  public static DataInputStream[] streams = new DataInputStream[16];
  /**
   * First int of each resource, with the chunk count in the upper 12 bits and the size in the
   * lower 20.
   */
  private static int[] sizes = new int[16];
  /**
   * Read once from resource 0; each entry is a packed location for loadFrame.
   */
  private static int[] chunkOffsets;
  /**
   * Raised by acquireCells and lowered by release; the frame leaves the cache once it drops to
   * zero or below.
   */
  public int refCount;

  private Frame() {
  }

  /**
   * Always restarts the stream from its first byte, then consumes the header. The resource name is
   * a slash plus a letter from 'a' + index, so index 2 opens "/c".
   */
  public static final void open(int index) {
    if (streams[index] != null)
      closeStream(index);
    try {
      if (cachedData[index] == null) {
        if (streams[index] == null) {
          Object anchor = new Object();
          String str = "/" + String.valueOf((char)('a' + index));
          InputStream input = anchor.getClass().getResourceAsStream(str);
          streams[index] = new DataInputStream(input);
        }
      } else {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(cachedData[index]);
        streams[index] = new DataInputStream(byteStream);
      }
      positions[index] = 0;
    }
    catch (Exception e) {
      e.printStackTrace();
      System.out.println("1 error description:" + e);
    }
    // header: upper 12 bits hold the chunk count, lower 20 bits the size
    sizes[index] = readInt2(index);
    if ((index == 0) && (chunkOffsets == null)) {
      // For example a header of 0x00300400 gives three chunk locations and a size of 0x400.
      chunkOffsets = new int[sizes[index] >> 20 & 0xFFF];
      for (int i = 0; i < chunkOffsets.length; i++)
        chunkOffsets[i] = readInt2(index);
    }
  }

  public static final void closeAll()
  {
    for (int i = 0; i < streams.length; i++)
      closeStream(i);
    System.gc();
  }

  public static final void closeStream(int index) {
    try {
      if (streams[index] != null)
        streams[index].close();
    }
    catch (Exception e) {
      e.printStackTrace();
      System.out.println("2 error description:" + e);
    }
    positions[index] = 0;
    streams[index] = null;
  }

  /**
   * After open, the position sits just past the header (and, for index 0, the table), so the read
   * fills the array from that offset on. The consumed values are then written back at the front.
   */
  public static final void cacheData(int index) {
    if (cachedData[index] != null)
      return;
    if ((positions[index] != 0) || (streams[index] == null))
      open(index);
    int header = sizes[index];
    cachedData[index] = new byte[header & 0xFFFFF];
    readBytes(index, cachedData[index], positions[index], cachedData[index].length - positions[index]);
    // put the already consumed header values back into the cached copy
    Decompressor.writeInt(cachedData[index], 0, header);
    if (index == 0)
      for (int j = 0; j < chunkOffsets.length; j++)
        Decompressor.writeInt(cachedData[index], 4 + (j << 2), chunkOffsets[j]);
    closeStream(index);
    // The new stream starts at byte 0 of the copy, matching the zeroed position left by
    // closeStream.
    streams[index] = new DataInputStream(new ByteArrayInputStream(cachedData[index]));
  }

  /**
   * On failure it returns 0 without advancing the position, so later skips still measure from the
   * bytes actually read.
   */
  private static final int readInt2(int index) {
    if (streams[index] == null)
      open(index);
    int value = 0;
    try {
      value = streams[index].readInt();
    }
    catch (Exception e) {
      e.printStackTrace();
      System.out.println("3 error description:" + e);
      return value;
    }
    positions[index] += 4;
    return value;
  }

  private static final byte readByte2(int index) {
    if (streams[index] == null)
      open(index);
    byte b = 0;
    try {
      b = streams[index].readByte();
    }
    catch (Exception e) {
      e.printStackTrace();
      System.out.println("5 error description:" + e);
      return b;
    }
    positions[index] += 1;
    return b;
  }

  /**
   * The position advances only if readFully succeeds.
   */
  private static final void readBytes(int index, byte[] buffer, int offset, int length) {
    if (streams[index] == null)
      open(index);
    try {
      streams[index].readFully(buffer, offset, length);
      positions[index] += length;
    }
    catch (Exception e) {
      e.printStackTrace();
      System.out.println("7 error description:" + e);
    }
  }

  /**
   * Streams cannot rewind, so a target behind the current position forces a reopen; a forward
   * target skips only the difference.
   */
  private final void skipTo(int index, int position) {
    if ((streams[index] == null) || (position < positions[index]))
      open(index);
    int distance = position - positions[index];
    try {
      distance = streams[index].skipBytes(distance);
    }
    catch (Exception e) {
      e.printStackTrace();
      System.out.println("10 error description:" + e);
      return;
    }
    // The position advances by the bytes actually skipped, fewer only at the end of the stream.
    positions[index] += distance;
  }

  public static final Frame getFrame(int index) {
    // The chunk table is loaded lazily by the first open of resource 0.
    if (chunkOffsets == null)
      open(0);
    return loadFrame(chunkOffsets[index]);
  }

  /**
   * For example location 0x00100040 reads from stream 1 at byte 0x40.
   */
  public static final Frame loadFrame(int location) {
    Frame frame = new Frame();
    frame.loadHeader(location >> 20 & 0xFFF, location & 0xFFFFF);
    return frame;
  }

  /**
   * Returns the shared frame and new cells; each call must be matched by a release on the frame. A
   * caller's flags array is ORed in place with the frame's flags, while a null flags or extra
   * argument passes the frame's own array directly.
   */
  public static Object[] acquireCells(int index, int[] headers, byte[] flags, byte[] extra, int options)
  {
    Integer key = new Integer(index);

    Frame frame = (Frame)frameCache.get(key);
    if (frame == null) {
      frame = new Frame();
      frame.parse(index);
      frameCache.put(key, frame);
    }
    frame.refCount += 1;

    if (headers == null) {
      headers = new int[frame.pieceIndices.length];
      System.arraycopy(frame.headerInts, 0, headers, 0, headers.length);
    }
    if (flags == null) {
      flags = frame.groupFlags;
    } else {
      for (int i = 0; (i < flags.length) && (i < frame.groupFlags.length); i++) {
        flags[i] |= frame.groupFlags[i];
      }
    }
    if (extra == null)
      extra = frame.spare;
    Cell[] cells = Cell.createCells(headers, flags, extra, options);
    return new Object[] { frame, cells };
  }

  /**
   * Reads through a temporary frame with no data array, so every field comes straight from the
   * stream in this order: one ignored byte, the groups, the flag tables, then the piece records.
   */
  private final void parse(int frameIndex) {
    this.frameIndex = frameIndex;
    Frame frame = loadFrame(frameIndex);
    this.headerInts = frame.offsets;
    frame.nextByte();
    this.pieceIndices = new int[frame.nextByte() & 0xFF][];
    this.groupFlags = new byte[this.pieceIndices.length];
    this.spare = new byte[8];
    for (int i = 0; i < this.pieceIndices.length; i++) {
      this.groupFlags[i] = frame.nextByte();
      this.pieceIndices[i] = new int[frame.nextByte() & 0xFF];
      for (int j = 0; j < this.pieceIndices[i].length; j++)
        this.pieceIndices[i][j] = frame.nextInt();
    }
    this.pieceFlags = new int[frame.nextByte() & 0xFF][];
    for (int i = 0; i < this.pieceFlags.length; i++) {
      this.pieceFlags[i] = new int[frame.nextByte() & 0xFF];
      for (int j = 0; j < this.pieceFlags[i].length; j++)
        this.pieceFlags[i][j] = frame.nextInt();
    }
    this.pieceData = new byte[frame.nextByte() & 0xFF][];
    for (int i = 0; i < this.pieceData.length; i++) {
      // The length byte counts the bytes after the type byte, so a byte of 4 gives a 5-byte
      // record.
      this.pieceData[i] = new byte[(1 + frame.nextByte()) & 0xFF];
      this.pieceData[i][0] = frame.nextByte();
      frame.copyBytes(this.pieceData[i], 1, this.pieceData[i].length - 1);
    }
    frame = null;
  }

  public void release() {
    this.refCount -= 1;
    if (this.refCount <= 0)
      frameCache.remove(new Integer(this.frameIndex));
  }

  public int getType(int piece) {
    // The low 5 bits of a record's first byte hold the type and bit 6 the transform flag.
    return this.pieceData[piece][0] & 0x1F;
  }

  public boolean isTransformed(int piece) {
    return (this.pieceData[piece][0] & 0x40) >> 6 != 0;
  }

  public int getPieceFlags(int group, int piece) {
    return this.pieceFlags[group][piece] & 0x7;
  }

  private final void loadHeader(int streamIndex, int position) {
    this.baseOffset = streamIndex;
    skipTo(this.baseOffset, position);
    int header = readInt2(this.baseOffset);

    this.dataSize = (header & 0xFFFFF);
    // round up to a multiple of 4
    this.dataSize = (this.dataSize + 3 & 0xFFFFFFFC);

    int count = header >> 20 & 0xFFF;
    if (count > 0) {
      this.offsets = new int[count];
      for (int k = 0; k < count; k++)
        this.offsets[k] = readInt2(this.baseOffset);
    }
  }

  public void loadData()
  {
    this.data = new byte[this.dataSize];
    readBytes(this.baseOffset, this.data, 0, this.data.length);
    this.readPos = 0;
  }

  /**
   * Before loadData this reads from the stream at its current position; afterwards it reads from
   * the array at readPos.
   */
  public int nextInt() {
    if (this.data == null) {
      return readInt2(this.baseOffset);
    }
    int value = Decompressor.readInt(this.data, this.readPos);
    this.readPos += 4;
    return value;
  }

  public byte nextByte()
  {
    if (this.data == null) {
      return readByte2(this.baseOffset);
    }
    return this.data[(this.readPos++)];
  }

  public void copyBytes(byte[] buffer, int offset, int length) {
    if (this.data == null)
      readBytes(this.baseOffset, buffer, offset, length);
    else {
      System.arraycopy(this.data, this.readPos, buffer, offset, length);
      this.readPos += length;
    }
  }

  public static int getByte(int value, int which) {
    switch (which) {
    case 0:
      return value & 0xFF;
    case 1:
      return value >> 8 & 0xFF;
    case 2:
      return value >> 16 & 0xFF;
    case 3:
      // The unsigned shift keeps the top byte in 0..255.
      return value >>> 24;
    }
    return 0;
  }

  public static int getAttribute(int value, int which)
  {
    switch (which) {
    case 0:
      // The byte casts make both offsets signed, so 0x0000FF00 gives an x offset of -1.
      return (byte)(value >> 8 & 0xFF);
    case 1:
      return (byte)(value >> 16 & 0xFF);
    case 2:
      return value >> 5 & 0x7;
    case 3:
      return value >> 4 & 0x1;
    case 4:
      return value >> 3 & 0x1;
    case 5:
      return value >> 24 & 0xFF;
    }
    return 0;
  }

  public void paint(Cell[] cells, int piece, Graphics g, int x, int y, byte[] palettes, int transform)
  {
    int offsetX = getAttribute(piece, 0);
    int offsetY = getAttribute(piece, 1);
    int group = getAttribute(piece, 2);
    int cellIndex = 0;
    // Bytes 2 and 3 of the chosen piece record give the width and height; bytes 0 and 1 are passed
    // on to draw.
    int pieceInfo = this.pieceIndices[group][getAttribute(piece, 5)];
    int width = getByte(pieceInfo, 2);
    int height = getByte(pieceInfo, 3);

    boolean flipH = (transform & 0x1) != 0;
    boolean flipV = (transform & 0x2) >> 1 != 0;

    if (flipH) {
      // Flipping mirrors the offset about the anchor, so x=100, offsetX=5, width=20 gives 75.
      x = x - offsetX - width;
    }
    else x += offsetX;

    if (flipV) {
      y = y - offsetY - height;
    }
    else y += offsetY;
    byte palette = 0;
    // Groups past the end of palettes use palette 0.
    if (group < palettes.length) {
      palette = palettes[group];
    }
    int pieceTransform = getAttribute(piece, 3) + (getAttribute(piece, 4) << 1);

    // XOR makes a piece's own mirroring cancel a matching requested flip.
    int drawTransform = transform ^ pieceTransform;

    boolean mirrorX = getAttribute(piece, 3) != 0;
    boolean mirrorY = getAttribute(piece, 4) != 0;
    flipH = flipH ^ mirrorX;
    flipV = flipV ^ mirrorY;
    // each group has four cells, one per mirror combination
    if (flipH) cellIndex = 1;
    if (flipV) cellIndex |= 2;
    // Group 2 drawn flipped both ways uses cell 11.
    Cell cell = cells[(group << 2) + cellIndex];
    cell.draw(g, x, y, width, height, getByte(pieceInfo, 0), getByte(pieceInfo, 1), palette, drawTransform);
  }
}
