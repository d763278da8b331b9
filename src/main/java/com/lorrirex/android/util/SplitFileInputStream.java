package com.lorrirex.android.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A class that provides access to a set of "split" files each containing a
 * fraction of some original file.
 */
public class SplitFileInputStream extends InputStream {

    /**
     * The current input stream
     */
    private InputStream mCurrentInputStream = null;

    /**
     * The current chunk inside this split file, it is zero based
     */
    private int mCurrentChunk;

    /** The base name of the file that should be split in chunks */
    private final String mBaseFileName;


    /** The asset manager the chunks are read from */
    private final AssetManager mAssetManager;

    /** The number of characters in the suffix for the split files */
    private final int mSuffixLength;

    /**
     * Initializes a split file stream with custom suffix length
     *
     * @param baseFileName
     *            the base name of the files to read, it does not include the suffix
     * @param suffixLength
     *            the number of characters in the chunk suffix
     * @param context
     *            the Application {@link Context} to use in order to retrieve the needed files
     * @throws IOException
     *             Thrown in case there is not even one chunk for that file
     */
    public SplitFileInputStream(final String baseFileName, final int suffixLength, final Context context) throws IOException {
        super();
        // Fields are set before openFirstChunk, which reads them.
        mBaseFileName = baseFileName;
        mAssetManager = context.getAssets();
        mSuffixLength = suffixLength;

        // Make ourselves point to the first chunk
        openFirstChunk();
    }

    /**
     * Initializes a split file stream with a 2-char suffix
     *
     * @param baseFileName
     *            the base name of the files to read, it does not include the suffix
     * @param context
     *            the Application {@link Context} to use in order to retrieve the needed files
     * @throws IOException
     *             Thrown in case there is not even one chunk for that file
     */
    public SplitFileInputStream(final String baseFileName, final Context context) throws IOException {
        // Two characters give suffixes "aa" to "zz", 676 chunks.
        this(baseFileName, 2, context);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.InputStream#available()
     */
    @Override
    public int available() throws IOException {
        // Only the current chunk is taken into account
        return mCurrentInputStream.available();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.InputStream#close()
     */
    @Override
    public void close() throws IOException {
        // Only the current chunk's stream is open, because openNextChunk and openFirstChunk close
        // the stream they replace.
        mCurrentInputStream.close();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.InputStream#mark(int)
     */
    @Override
    public void mark(final int readlimit) {
        // Is always unsupported
        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.InputStream#markSupported()
     */
    @Override
    public boolean markSupported() {
        // Is always not supported
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.InputStream#read()
     */
    @Override
    public int read() throws IOException {
        int ret = mCurrentInputStream.read();
        // The end of a chunk moves on to the next one and reads again, and an empty chunk just
        // recurses once more. -1 reaches the caller only when no further chunk exists.
        if (ret == -1 && openNextChunk()) {
            // There is a new stream to read
            ret = read();
        }
        return ret;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.InputStream#read(byte[], int, int)
     */
    @Override
    public int read(final byte[] b, final int offset, final int length) throws IOException {
        int ret = mCurrentInputStream.read(b, offset, length);
        // Only the end of a chunk (-1) moves on to the next one. A short count asks again for the
        // rest, from this chunk first: asking for 100 bytes with 40 returned yields 40 plus up to
        // 60 more, and the end of the data adds nothing.
        if ((ret != -1 && ret < length) || (ret == -1 && openNextChunk())) {
            if (ret == -1) {
                // Call ourselves again
                ret = read(b, offset, length);
            } else {
                // Read and append the rest of the data
                ret += Math.max(read(b, offset + ret, length - ret), 0);
            }
        }
        return ret;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.InputStream#read(byte[])
     */
    @Override
    public int read(final byte[] b) throws IOException {
        // This is what default implementation does
        return read(b, 0, b.length);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.InputStream#reset()
     */
    @Override
    public synchronized void reset() throws IOException {
        // Reset is easy only if we are the first chunk
        if (mCurrentChunk == 0) {
            // Within chunk 0 the asset stream's own reset is used. From a later chunk, the stream
            // restarts at the first chunk.
            mCurrentInputStream.reset();
        } else {
            openFirstChunk();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.InputStream#skip(long)
     */
    @Override
    public long skip(final long byteCount) throws IOException {
        long ret = mCurrentInputStream.skip(byteCount);
        // Skipping carries over like reading. Skipping 500 with 200 skipped here skips the other
        // 300 from this chunk on. A chunk that skips nothing is read by one byte instead, which
        // moves on to the next chunk at its end.
        if (ret == 0 && byteCount > 0 && read() != -1) {
            ret = 1;
        }
        if (ret > 0 && ret < byteCount) {
            // Skip the remainder
            ret += skip(byteCount - ret);
        }
        return ret;
    }

    /**
     * Guts of this implementation. Opens the next chunk if there is one and closes the current input stream.
     *
     * @return true if a new chunk has been opened, false otherwise
     * @throws IOException
     */
    protected boolean openNextChunk() throws IOException {
        InputStream newInputStream = null;
        // Check whether there are more chunks to be opened

        try {
            // The index is advanced before the name is built and taken back when the file is
            // missing, so a missing file leaves mCurrentChunk on the chunk that is open.
            newInputStream = mAssetManager.open(mBaseFileName + suffixForIndex(++mCurrentChunk), AssetManager.ACCESS_STREAMING);
        } catch (final FileNotFoundException ex) {
            mCurrentChunk--;
        }

        // The old stream is closed only after a new one has opened. At the end, the last chunk
        // stays open and keeps returning -1.
        if (newInputStream != null) {
            // We have a new stream, so be sure
            // the current one is closed
            if (mCurrentInputStream != null) {
                mCurrentInputStream.close();
            }
            mCurrentInputStream = newInputStream;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Guts of this implementation. Closes the current input stream and opens the first chunk, either the non-indexed file or the first indexed one.
     *
     * @throws IOException
     *             Thrown if neither file can be opened
     */
    protected void openFirstChunk() throws IOException {
        // Set ourselves to the first chunk
        mCurrentChunk = 0;
        if (mCurrentInputStream != null) {
            mCurrentInputStream.close();
        }
        // See if we have an non-indexed file or we have an indexed
        try {
            // A plain file without a suffix counts as chunk 0, so the next chunk looked for is
            // index 1 ("ab" with two characters). If neither name exists, the fallback's
            // FileNotFoundException reaches the caller.
            mCurrentInputStream = mAssetManager.open(mBaseFileName, AssetManager.ACCESS_STREAMING);
        } catch (final FileNotFoundException ex) {
            // Fall back to the first indexed chunk
            mCurrentInputStream = mAssetManager.open(mBaseFileName + suffixForIndex(mCurrentChunk), AssetManager.ACCESS_STREAMING);
        }
    }

    /**
     * Gets the correct suffix for the chunk number. With a suffix size of 2 the smallest suffix is aa, the biggest is zz. For example, if the chunk number is 0,
     * then the suffix returned will be aa; for 1 it will be ab etc.
     *
     * @param chunkNumber
     *            a non-negative int
     * @return a String with mSuffixLength characters for suffix
     *
     */
    protected String suffixForIndex(final int chunkNumber) {
        if (chunkNumber < 0) {
            throw new IllegalArgumentException("Only positive numbers are supported");
        }
        // The number of symbols is 26, the number of chars starting with a
        // we have to generate

        final StringBuilder s = new StringBuilder();
        // The do-while yields at least one character even when mSuffixLength is below 1.
        do {
            s.append('a');
        } while (s.length() < mSuffixLength);

        // Now we have mSuffixLength characters to be interpreted in a base 26
        // Working from the right
        int suffixPosition = mSuffixLength - 1;
        int chunkNumberForPosition = chunkNumber;
        // Digits are written from right to left in base 26, and untouched places stay 'a'. Index
        // 27 with two characters gives 27 % 26 = 1 (b), then 27 / 26 = 1 (b), so "bb". Indexes
        // must stay below 26^mSuffixLength (676 for two characters), or their high digits are
        // dropped.
        while (suffixPosition >= 0 && chunkNumberForPosition > 0) {
            final char curChar = (char) (((chunkNumberForPosition % 26) + 'a'));
            s.setCharAt(suffixPosition, curChar);
            chunkNumberForPosition /= 26;
            suffixPosition--;
        }

        return s.toString();
    }
}
