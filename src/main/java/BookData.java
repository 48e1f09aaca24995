/*
 * Serves a line-numbered text deck that is read lazily from a classpath resource, whose bytes map
 * to characters through a 256-entry table. open resets state and starts an IndexBuilder thread,
 * which scans the resource once, records where every block of LINES_PER_BLOCK lines begins, and
 * notifies the listener as blocks become readable. getLine maps a line number to a block and
 * parses that block on demand through loadBlock and readChar. The five most recently used blocks
 * stay in a move-to-front cache, and near the end of a block getLine starts a BlockPrefetcher for
 * the next one. Several Monitor objects coordinate these threads, and open must take loadLock
 * before it can reset anything the indexer writes.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

final class BookData implements QuestionDeck {
    private String name;
    private String dataPath;
    private Random random = null;
    /**
     * Maps each unsigned byte value of the data resource to a character. It is filled from the
     * first 256 characters of a UTF-8 resource, and is null if creating that reader threw
     * IOException.
     */
    String charTable = null;
    /**
     * Held by open, the public getters and getLine, so a reader never sees a half-reset deck.
     */
    private Monitor stateLock = new Monitor();
    private Monitor listenerLock = new Monitor();
    /**
     * Held by open while it resets and by each BlockPrefetcher around its load, so a prefetch
     * waits until a reset finishes.
     */
    private Monitor indexLock = new Monitor();
    /**
     * Taken by open, which waits there for a running scan to stop and then keeps it for the scan
     * it starts; buildIndex releases it when that scan ends or is cancelled.
     */
    private Monitor loadLock = new Monitor();
    /**
     * Set by open to make a running buildIndex return early; the scan checks it after every byte
     * it reads.
     */
    private volatile boolean cancelled = false;
    /**
     * Serializes block parsing in loadBlock, which also keeps the shared readChar window and
     * stream to one thread.
     */
    private Monitor cacheLock = new Monitor();
    /**
     * Guards the cache array during lookup and insertion.
     */
    private Monitor blockLock = new Monitor();
    /**
     * Number of lines readable through getLine: whole blocks only while indexing runs, and the
     * exact line count once it finishes.
     */
    private int lineCount;
    /**
     * Number of blocks getLine may load. While indexing, blockOffsets holds one extra entry that
     * only bounds the last readable block; afterwards the two counts match.
     */
    private int blockCount;
    /**
     * Byte offset just past the readable data: the start of the newest unfinished block while
     * indexing, and the resource length afterwards.
     */
    private int totalChars;
    private TimingCanvas listener;
    /**
     * Block most recently handed to a prefetcher, so later getLine calls in the same block don't
     * start another; -1 means none yet.
     */
    private int pendingBlock = -1;
    /**
     * Byte offset where each block's first line starts. Entry 0 is always 4, past four leading
     * bytes that are skipped.
     */
    private int[] blockOffsets;
    /**
     * Decoded characters for byte offsets bufStart to bufEnd. open sets both bounds to -1, so any
     * offset from 0 up forces a refill.
     */
    private char[] charBuf = new char[64];
    private byte[] byteBuf = new byte[64];
    private int bufStart;
    private int bufEnd;
    private DataInputStream stream;
    /**
     * Byte offset the stream will read next. The stream only moves forward, so reading earlier
     * bytes reopens it.
     */
    private int streamPos;
    /**
     * Parsed blocks, most recently used first, at most MAX_CACHED_BLOCKS of them.
     */
    private CachedPage[] cache;

    public BookData(String name, String dataPath) {
        InputStreamReader tableReader = null;
        boolean errored = false;
        try {
            tableReader = new InputStreamReader(getClass()
                    .getResourceAsStream("/utf8.abc"), "UTF-8");
        } catch (IOException e) {
            errored = true;
        }
        if (errored) {
            charTable = null;
        } else {
            char[] buf = new char[256];
            try {
                for (int n = 0, r; n < 256 && (r = tableReader.read(buf, n, 256 - n)) > 0; n += r);
            } catch (IOException e) {}
            try { tableReader.close(); } catch (IOException e) {}
            charTable = new String(buf);
        }
        // open starts the indexing thread before random is created; of the code here, only
        // randomBelow uses random.
        open(name, dataPath);
        random = new Random();
    }

    /**
     * Switches to a new deck. It takes stateLock and then indexLock, so no getter or prefetch runs
     * during the reset.
     */
    public final void open(String name, String dataPath) {
        // Raising cancelled and then taking loadLock waits until a running buildIndex sees the
        // flag and releases the lock. Otherwise the old scan could keep writing offsets and counts
        // into the new deck. This comes before the state locks, which the scan's listener needs,
        // and the lock stays taken for the new scan, so a scan not yet started is waited for too.
        cancelled = true;
        loadLock.acquire();
        cancelled = false;
        stateLock.acquire();
        indexLock.acquire();
        this.name = name;
        this.dataPath = dataPath;
        lineCount = 0;
        totalChars = 0;
        blockCount = 0;
        // A fresh cache and empty offsets drop every block of the previous deck. Window bounds of
        // -1 make the next readChar refill.
        cache = new CachedPage[MAX_CACHED_BLOCKS];
        blockOffsets = new int[0];
        bufStart = -1;
        bufEnd = -1;
        // The previous deck's stream is closed, so the next readChar opens the new resource.
        if (stream != null) {
            try { stream.close(); } catch (IOException e) {}
            stream = null;
        }
        System.gc();
        // The index is built on its own thread, so open returns before the deck is scanned, and
        // getCount grows as blocks are found.
        new IndexBuilder(this).start();
        indexLock.release();
        stateLock.release();
        // The listener is told with reload(true) after the state locks are released; the indexer
        // reports its progress with reload(false).
        listenerLock.acquire();
        if (listener != null) {
            listener.reload(true);
        }
        listenerLock.release();
    }

    public final void setListener(TimingCanvas l) {
        listenerLock.acquire();
        listener = l;
        listenerLock.release();
    }

    public final String getName() {
        stateLock.acquire();
        String result = name;
        stateLock.release();
        return result;
    }

    public final int getCount() {
        stateLock.acquire();
        int result = lineCount;
        stateLock.release();
        return result;
    }

    /**
     * Returns line x, or null if x is negative or not below lineCount. stateLock is held for the
     * whole call, so parsing an uncached block also holds off open and the other getters.
     */
    public final String getLine(int x) {
        String line;
        stateLock.acquire();
        if (x < 0 || x >= lineCount) {
            line = null;
        } else {
            // For example, x = 1650 gives block 2 and offset 50 within it.
            int block = x / LINES_PER_BLOCK;
            int offset = x - block * LINES_PER_BLOCK;
            CachedPage page = loadBlock(block);
            line = page.lines[offset];
            // The threshold is 750, so reading any of a block's last 50 lines prefetches the next
            // block, once per block.
            if (offset >= PRELOAD_THRESHOLD) {
                int nextBlock = block + 1;
                if (nextBlock < blockCount && nextBlock != pendingBlock) {
                    pendingBlock = nextBlock;
                    new BlockPrefetcher(this).start();
                }
            }
        }
        stateLock.release();
        return line;
    }

    // Returns the character at the given byte offset of the data
    // resource, refilling a 64-byte window when needed.
    private char readChar(int offset) {
        // Refills when the offset falls outside the window. The start rounds down to a multiple of
        // 64, so offset 130 gives 128 to 191, clipped at totalChars - 1.
        if (offset < bufStart || offset > bufEnd) {
            bufStart = offset / 64 << 6;
            bufEnd = bufStart + 64 - 1;
            if (bufEnd >= totalChars) {
                bufEnd = totalChars - 1;
            }
            // The stream can only skip forward, so a window before streamPos, or having no stream
            // yet, reopens the resource at byte 0.
            if (stream == null || bufStart < streamPos) {
                if (stream != null) {
                    try { stream.close(); } catch (IOException e) {}
                    stream = null;
                }
                stream = new DataInputStream(getClass()
                        .getResourceAsStream(dataPath));
                streamPos = 0;
            }
            try {
                for (long n = bufStart - streamPos, k; n > 0 && (k = stream.skip(n)) > 0; n -= k);
                stream.readFully(byteBuf, 0, bufEnd - bufStart + 1);
                for (int i = 0; i < bufEnd - bufStart + 1; i++) {
                    // Java bytes are signed, so negative values are shifted by 256 to index the
                    // table from 0 to 255; byte -1 reads entry 255.
                    if (byteBuf[i] >= 0) {
                        charBuf[i] = charTable.charAt(byteBuf[i]);
                    } else {
                        charBuf[i] =
                                charTable.charAt(256 + byteBuf[i]);
                    }
                }
                // streamPos moves past the bytes read so the next skip is relative to where the
                // stream stopped.
                streamPos = bufEnd + 1;
            } catch (IOException e) {}
        }
        return charBuf[offset - bufStart];
    }

    /**
     * Returns a parsed block from the cache if present. Otherwise it reads the bytes from
     * blockOffsets[block] up to the next block's offset, or up to totalChars for the last readable
     * block.
     */
    private CachedPage loadBlock(int block) {
        CachedPage page = findCached(block);
        if (page != null) {
            return page;
        }
        cacheLock.acquire();
        // Checked again under cacheLock because getLine and a prefetcher can ask for the same
        // block. The thread that waited finds the other's page instead of parsing the block twice.
        CachedPage existing = findCached(block);
        if (existing != null) {
            cacheLock.release();
            return existing;
        }
        String[] lines = new String[LINES_PER_BLOCK];
        boolean lineStart = false;
        int lineCount = 0;
        int numNewLines = 0;
        StringBuffer textLine = null;
        int offset = blockOffsets[block];
        int endOffset = (block + 1 < blockCount) ?
                blockOffsets[block + 1] : totalChars;
        // A line is a run that starts with any character other than whitespace or a digit, and
        // ends at a space, tab, CR or newline. Digits and whitespace before a line are skipped,
        // and a second newline in a row outside a line adds an empty line, so "ab cd\n\n7ef"
        // yields "ab", "cd", "" and "ef".
        while (offset < endOffset &&
                lineCount < LINES_PER_BLOCK) {
            char c = readChar(offset++);
            if (lineStart) {
                switch (c) {
                    case '\t':
                    case '\n':
                    case '\r':
                    case ' ':
                        // A line that ends on a newline counts that newline, so one more newline
                        // completes a blank-line pair.
                        numNewLines = c == '\n' ? 1 : 0;
                        lines[lineCount++] = textLine.toString();
                        textLine = null;
                        lineStart = false;
                        break;
                    default:
                        textLine.append(c);
                        break;
                }
            } else {
                switch (c) {
                    case '\n':
                        numNewLines++;
                        // Only the second newline adds an empty line; further newlines push the
                        // count past 2 and add nothing.
                        if (numNewLines == 2) {
                            lines[lineCount++] = "";
                        }
                        break;
                    case ' ':
                    case '\t':
                    case '\r':
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        break;
                    default:
                        textLine = new StringBuffer();
                        textLine.append(c);
                        lineStart = true;
                        break;
                }
            }
            // Yields on every character read while the line count ends in 9, letting other threads
            // run during long parses.
            if (lineCount % 10 == 9) {
                Thread.yield();
            }
        }
        // A line still open when the block's bytes run out is stored here, because no delimiter
        // ended it.
        if (textLine != null) {
            lines[lineCount] = textLine.toString();
        }
        page = new CachedPage(this);
        page.blockIndex = block;
        page.lines = lines;
        // cacheBlock puts the new page first and evicts the least recently used one.
        cacheBlock(page);
        cacheLock.release();
        return page;
    }

    // Looks a block up in the cache and moves it to the front if found.
    private CachedPage findCached(int blockIndex) {
        blockLock.acquire();
        int foundIndex = -1;
        CachedPage page = null;
        for (int i = 0; i < MAX_CACHED_BLOCKS; i++) {
            if ((page = cache[i]) != null
                    && page.blockIndex == blockIndex) {
                foundIndex = i;
                break;
            }
        }
        // Moving a hit to index 0 keeps the array in most-recently-used order, which cacheBlock
        // relies on when it drops the last entry.
        if (foundIndex == -1) {
            page = null;
        } else if (foundIndex > 0) {
            for (int i = foundIndex; i > 0; i--) {
                cache[i] = cache[i - 1];
            }
            cache[0] = page;
        }
        blockLock.release();
        return page;
    }

    private void cacheBlock(CachedPage block) {
        blockLock.acquire();
        // Shifting every entry down one slot drops the page in the last slot; with five pages, the
        // one at index 4.
        for (int i = MAX_CACHED_BLOCKS - 1; i > 0; i--) {
            cache[i] = cache[i - 1];
        }
        cache[0] = block;
        blockLock.release();
    }

    static final int LINES_PER_BLOCK = 800;
    /**
     * 800 - 800 / 16 = 750.
     */
    static final int PRELOAD_THRESHOLD = LINES_PER_BLOCK
            - LINES_PER_BLOCK / 16;
    static final int MAX_CACHED_BLOCKS = 5;

    /**
     * Returns a fixed value for indexes 0 to 76 and 0 for any other index. Each value is the
     * previous one plus codeLength of the previous index, so index 1 gives 1 + 28 = 29.
     */
    public static int codeOffset(int codeIndex) {
        switch (codeIndex) {
            case 0:
                return 1;
            case 1:
                return 29;
            case 2:
                return 45;
            case 3:
                return 69;
            case 4:
                return 90;
            case 5:
                return 118;
            case 6:
                return 123;
            case 7:
                return 128;
            case 8:
                return 131;
            case 9:
                return 136;
            case 10:
                return 137;
            case 11:
                return 138;
            case 12:
                return 139;
            case 13:
                return 155;
            case 14:
                return 171;
            case 15:
                return 184;
            case 16:
                return 190;
            case 17:
                return 196;
            case 18:
                return 200;
            case 19:
                return 204;
            case 20:
                return 209;
            case 21:
                return 212;
            case 22:
                return 218;
            case 23:
                return 222;
            case 24:
                return 225;
            case 25:
                return 226;
            case 26:
                return 239;
            case 27:
                return 261;
            case 28:
                return 311;
            case 29:
                return 351;
            case 30:
                return 378;
            case 31:
                return 414;
            case 32:
                return 448;
            case 33:
                return 472;
            case 34:
                return 493;
            case 35:
                return 497;
            case 36:
                return 528;
            case 37:
                return 552;
            case 38:
                return 574;
            case 39:
                return 599;
            case 40:
                return 628;
            case 41:
                return 664;
            case 42:
                return 674;
            case 43:
                return 687;
            case 44:
                return 696;
            case 45:
                return 710;
            case 46:
                return 726;
            case 47:
                return 736;
            case 48:
                return 778;
            case 49:
                return 929;
            case 50:
                return 960;
            case 51:
                return 972;
            case 52:
                return 980;
            case 53:
                return 999;
            case 54:
                return 1050;
            case 55:
                return 1116;
            case 56:
                return 1168;
            case 57:
                return 1173;
            case 58:
                return 1174;
            case 59:
                return 1179;
            case 60:
                return 1227;
            case 61:
                return 1241;
            case 62:
                return 1255;
            case 63:
                return 1258;
            case 64:
                return 1267;
            case 65:
                return 1268;
            case 66:
                return 1272;
            case 67:
                return 1279;
            case 68:
                return 1282;
            case 69:
                return 1285;
            case 70:
                return 1288;
            case 71:
                return 1290;
            case 72:
                return 1304;
            case 73:
                return 1308;
            case 74:
                return 1324;
            case 75:
                return 1339;
            case 76:
                return 1346;
        }
        return 0;
    }

    /**
     * Returns the length paired with codeOffset for indexes 0 to 76, and 0 otherwise.
     * codeOffset(i) + codeLength(i) equals codeOffset(i + 1); for example, 29 + 16 = 45.
     */
    public static int codeLength(int codeIndex) {
        switch (codeIndex) {
            case 0:
                return 28;
            case 1:
                return 16;
            case 2:
                return 24;
            case 3:
                return 21;
            case 4:
                return 28;
            case 5:
                return 5;
            case 6:
                return 5;
            case 7:
                return 3;
            case 8:
                return 5;
            case 9:
                return 1;
            case 10:
                return 1;
            case 11:
                return 1;
            case 12:
                return 16;
            case 13:
                return 16;
            case 14:
                return 13;
            case 15:
                return 6;
            case 16:
                return 6;
            case 17:
                return 4;
            case 18:
                return 4;
            case 19:
                return 5;
            case 20:
                return 3;
            case 21:
                return 6;
            case 22:
                return 4;
            case 23:
                return 3;
            case 24:
                return 1;
            case 25:
                return 13;
            case 26:
                return 22;
            case 27:
                return 50;
            case 28:
                return 40;
            case 29:
                return 27;
            case 30:
                return 36;
            case 31:
                return 34;
            case 32:
                return 24;
            case 33:
                return 21;
            case 34:
                return 4;
            case 35:
                return 31;
            case 36:
                return 24;
            case 37:
                return 22;
            case 38:
                return 25;
            case 39:
                return 29;
            case 40:
                return 36;
            case 41:
                return 10;
            case 42:
                return 13;
            case 43:
                return 9;
            case 44:
                return 14;
            case 45:
                return 16;
            case 46:
                return 10;
            case 47:
                return 42;
            case 48:
                return 151;
            case 49:
                return 31;
            case 50:
                return 12;
            case 51:
                return 8;
            case 52:
                return 19;
            case 53:
                return 51;
            case 54:
                return 66;
            case 55:
                return 52;
            case 56:
                return 5;
            case 57:
                return 1;
            case 58:
                return 5;
            case 59:
                return 48;
            case 60:
                return 14;
            case 61:
                return 14;
            case 62:
                return 3;
            case 63:
                return 9;
            case 64:
                return 1;
            case 65:
                return 4;
            case 66:
                return 7;
            case 67:
                return 3;
            case 68:
                return 3;
            case 69:
                return 3;
            case 70:
                return 2;
            case 71:
                return 14;
            case 72:
                return 4;
            case 73:
                return 16;
            case 74:
                return 15;
            case 75:
                return 7;
            case 76:
                return 16;
        }
        return 0;
    }

    // Returns a random value in [0, x), drawn from 12 random bits.
    public final int randomBelow(int x) {
        int result;
        do {
            // Takes the absolute value of a random int, keeps its low 12 bits (0 to 4095) and
            // scales them by x / 4095. With x = 10, a draw of 2048 gives 20480 / 4095 = 5.
            int bits = random.nextInt();
            if (bits < 0) {
                bits = -bits;
            }
            bits &= 0xFFF;
            result = bits * x / 4095;
        } while (result >= x);
        return result;
    }

    // Scans the data resource and records the byte offset at which
    // every block of LINES_PER_BLOCK lines starts.
    static void buildIndex(BookData self) {
        // open took loadLock for this scan, which holds it to the end so open can wait for it;
        // both the cancel return and the normal end release it.
        boolean lineStart = false;
        boolean buildingLine = false;
        int offsetLength = 1;
        int lineCount = 0;
        int lineStartOffset = 0;
        int numNewLines = 0;
        int offset = 0;
        // Uses the same line rule as loadBlock but keeps no text. It counts each line start and
        // each blank line, and notes where each block begins.
        self.blockOffsets = new int[1];
        self.blockOffsets[0] = 4;
        DataInputStream stream =
                new DataInputStream(self.getClass()
                .getResourceAsStream(self.dataPath));
        // The four skipped bytes are counted in offset, so every recorded offset indexes the whole
        // resource, as readChar expects.
        try { stream.skip(4); offset += 4; } catch (IOException e) {}
        while (true) {
            int ch;
            try {
                byte b = stream.readByte();
                if (b >= 0) {
                    ch = self.charTable.charAt(b);
                } else {
                    ch = self.charTable.charAt(b + 256);
                }
                offset++;
            } catch (IOException e) {
                ch = -1;
            }
            // readByte throws at end of stream; that becomes -1 and ends the scan.
            if (ch == -1) {
                break;
            }
            // Checked after every byte, so a reset in open never waits for a full scan.
            if (self.cancelled) {
                try { stream.close(); } catch (IOException e) {}
                self.loadLock.release();
                return;
            }
            char c = (char) ch;
            if (buildingLine) {
                switch (c) {
                    case '\t':
                    case '\n':
                    case '\r':
                    case ' ':
                        numNewLines = c == '\n' ? 1 : 0;
                        // When a line ends, the offset of its delimiter is kept. If a blank line
                        // follows, its block starts at that delimiter, and loadBlock re-reading
                        // from there sees the same newline pair and reproduces the blank line.
                        lineStartOffset = offset - 1;
                        buildingLine = false;
                        break;
                    default:
                        break;
                }
            } else {
                switch (c) {
                    case '\n':
                        numNewLines++;
                        if (numNewLines == 2) {
                            lineStart = true;
                        }
                        break;
                    case ' ':
                    case '\t':
                    case '\r':
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        break;
                    default:
                        // offset already counts this character, so offset - 1 is its own byte
                        // position.
                        lineStartOffset = offset - 1;
                        lineStart = true;
                        buildingLine = true;
                        break;
                }
            }
            if (lineStart) {
                lineCount++;
                if (lineCount > 1
                        && lineCount % LINES_PER_BLOCK
                        == 1) {
                    offsetLength++;
                    int[] newArray = new int[offsetLength];
                    for (int i = offsetLength - 2; i >= 0;
                            i--) {
                        newArray[i] = self.blockOffsets[i];
                    }
                    newArray[offsetLength - 1] =
                            lineStartOffset;
                    self.blockOffsets = newArray;
                    self.totalChars = lineStartOffset;
                    self.blockCount = offsetLength - 1;
                    self.lineCount = self.blockCount
                            * LINES_PER_BLOCK;
                    self.listenerLock.acquire();
                    if (self.listener != null) {
                        self.listener.reload(false);
                    }
                    self.listenerLock.release();
                }
                lineStart = false;
            }
            if (lineCount % 10 == 9) {
                Thread.yield();
            }
        }
        try { stream.close(); } catch (IOException e) {}
        // At the end of the data the last, possibly partial, block becomes readable: totalChars is
        // the resource length, every recorded offset counts as a block, and lineCount is the exact
        // line count.
        self.totalChars = offset;
        self.blockCount = offsetLength;
        self.lineCount = lineCount;
        self.listenerLock.acquire();
        if (self.listener != null) {
            self.listener.reload(false);
        }
        self.listenerLock.release();
        self.loadLock.release();
    }

    static Monitor getIndexLock(BookData self) {
        return self.indexLock;
    }

    /**
     * Read by the prefetcher when it runs, so it loads whichever block getLine chose most
     * recently.
     */
    static int getPendingBlock(BookData self) {
        return self.pendingBlock;
    }

    /**
     * Lets BlockPrefetcher parse and cache a block through the private loadBlock.
     */
    static CachedPage loadBlockOf(BookData self,
            int blockIndex) {
        return self.loadBlock(blockIndex);
    }
}
