package com.solbevio.gdb;

import com.solbevio.gdb.utils.Bytes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * One logical byte file split into BLOCK_SIZE blocks named <filename><index>.bin inside db-<app>.
 * Example: offset 10,000,000 lies in block 2 at 10,000,000 - 8,388,608 = 1,611,392.
 */
public class BigFile {

    /**
     * True when the JVM was started with a jdwp agent argument.
     */
    public static final boolean isDebugMode = ManagementFactory.getRuntimeMXBean().getInputArguments().toString().contains("jdwp");
    final long BLOCK_SIZE = 4 * 1024 * 1024; // 4 Mb
    private File dir;
    String filename;
    public long fileSize = 0L;
    public Map<Integer, RandomAccessFile> blocks = new HashMap<>();
    protected Long maxBlocks = Long.MAX_VALUE;
    public static final String DB = "db-";

    public BigFile(String app, String filename) {
        if (filename == null) throw new NullPointerException();
        // replace slash to underscore
        if (filename.contains("\\")) filename = filename.replaceAll("\\\\", "/");
        if (filename.contains("/")) filename = filename.replaceAll("/", "_");
        this.filename = filename;
        this.dir = new File(DB + app);
        this.dir.mkdirs();
        calculateFileSize();
    }

    public BigFile(String app, String filename, Long maxBlocks) {
        this(app, filename);
        this.maxBlocks = maxBlocks;
        // A read or write straddling a boundary holds two blocks at once.
        if (maxBlocks < 2) throw new IllegalArgumentException("maxBlocks must be at least 2");
    }

    /** Calculates file size, reading all block files once at init */
    private void calculateFileSize() {
        fileSize = 0;
        boolean needAddFirstBlockSize = false;
        int index = 0;
        // Stops at the first missing index, so blocks after a gap are not counted.
        while (true) {
            File blockFile = new File(dir, filename + index + ".bin");
            if (!blockFile.exists()) break;
            try {
                long blockSize = blockFile.length();
                // A zero-length block, as left by eviction, counts as a full BLOCK_SIZE. Example:
                // lengths 0, 4 MiB, 100 give 8 MiB + 100.
                if (blockSize == 0) {
                    if (index == 0) needAddFirstBlockSize = true;
                    else blockSize = BLOCK_SIZE;
                }
                fileSize += blockSize;
            } catch (Exception ignored) {}
            index++;
        }
        if (needAddFirstBlockSize) fileSize += BLOCK_SIZE;
    }

    /** Allows users to get the file block from the corresponding index
     * @param index the index of the block
     * @return the file block by index, if it could not be opened then it will return null
     */
    RandomAccessFile getFile(int index) {
        RandomAccessFile blockRandomFile = blocks.get(index);
        if (blockRandomFile == null) {
            try {
                File blockFile = new File(dir, filename + index + ".bin");
                blockRandomFile = new RandomAccessFile(blockFile, "rw");
                blocks.put(index, blockRandomFile);
                // Above maxBlocks, the lowest-numbered other open block is truncated to zero and
                // closed. Its bytes are gone, but sizing still counts it as full.
                if (blocks.size() > maxBlocks) {
                    final int opened = index;
                    Integer minBlockNumber = Collections.min(blocks.keySet(), (a, b) -> a == opened ? 1 : b == opened ? -1 : a.compareTo(b));
                    try {
                        blocks.get(minBlockNumber).setLength(0);
                        blocks.get(minBlockNumber).close();
                        blocks.remove(minBlockNumber);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            }
        }
        return blockRandomFile;
    }

    /** This method is used to obtain the bytes from the disk
     @param start the starting address of the bytes to be read from
     @param length the number of bytes to read
     @return an array of bytes read from the specified range, or null if the range goes past the end of the file */
    public byte[] readBytes(long start, long length) {
        synchronized (this) {
            long end = start + length;
            // A range may end exactly at fileSize. Anything beyond returns null.
            if (end > fileSize) return null;
            int startFileIndex = (int) (start / BLOCK_SIZE);
            // end is exclusive, so a range ending exactly on a boundary stays in its block.
            int endFileIndex = (int) ((end - 1) / BLOCK_SIZE);

            if (startFileIndex == endFileIndex) {
                RandomAccessFile readingFile = getFile(startFileIndex);
                int startInFile = (int) (start % BLOCK_SIZE);
                return readFromFile(readingFile, startInFile, (int) length);
            } else {
                RandomAccessFile firstFile = getFile(startFileIndex);
                RandomAccessFile secondFile = getFile(endFileIndex);
                // Example: start 4,194,300 and length 10 give 6 bytes from the next block and 4
                // bytes at offset 4,194,300.
                int lengthInSecondFile = (int) (end % BLOCK_SIZE);
                int lengthInFirstFile = (int) (length - lengthInSecondFile);
                int startInFirstFile = (int) (start % BLOCK_SIZE);
                byte[] dataFromFirstFile = readFromFile(firstFile, startInFirstFile, lengthInFirstFile);
                byte[] dataFromSecondFile = readFromFile(secondFile, 0, lengthInSecondFile);
                return Bytes.concat(dataFromFirstFile, dataFromSecondFile);
            }
        }
    }

    /** This method writes an array of bytes to the file; writes starting past the end of the file are ignored
     *  @param start the starting position to write the bytes to
     *  @param data the bytes to write to the file */
    public void writeBytes(long start, byte[] data) {
        synchronized (this) {
            long length = data.length;
            long end = start + length;
            // A write may start at most at fileSize.
            if (start > fileSize) return;
            int startFileIndex = (int) (start / BLOCK_SIZE);
            int endFileIndex = (int) ((end - 1) / BLOCK_SIZE);
            RandomAccessFile firstWriteFile = getFile(startFileIndex);
            RandomAccessFile secondWriteFile = getFile(endFileIndex);

            if (startFileIndex == endFileIndex) {
                // Same as start % BLOCK_SIZE.
                int startInFile = (int) (start - startFileIndex * BLOCK_SIZE);
                writeToFile(firstWriteFile, startInFile, data);
            }
            else {
                int lengthInSecondFile = (int) (end % BLOCK_SIZE);
                int lengthInFirstFile = (int) (length - lengthInSecondFile);
                int startInFirstFile = (int) (start % BLOCK_SIZE);
                byte[] dataToFirstFile = new byte[lengthInFirstFile];
                byte[] dataToSecondFile = new byte[lengthInSecondFile];
                System.arraycopy(data, 0, dataToFirstFile, 0, lengthInFirstFile);
                System.arraycopy(data, lengthInFirstFile, dataToSecondFile, 0, lengthInSecondFile);

                writeToFile(firstWriteFile, startInFirstFile, dataToFirstFile);
                writeToFile(secondWriteFile, 0, dataToSecondFile);
            }
            // fileSize grows only for a write starting exactly at the end, once it is written.
            // Overwrites that run past the end leave it unchanged.
            if (start == fileSize) fileSize += data.length;
        }
    }

    /** This method is used to read an array of bytes from a random access file.
     * @param file The random access file to read from.
     * @param offset The offset in the file from which to start reading.
     * @param length The length of the byte array to read.
     * @return An array of bytes read from the file. */
    byte[] readFromFile(RandomAccessFile file, long offset, int length) {
        try {
            file.seek(offset);
            byte[] data = new byte[length];
            // read() may fill fewer than length bytes. The rest of the array stays zero.
            file.read(data);
            return data;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** to write the data to the given file at the specified offset.
     * @param file - the RandomAccessFile instance to which the data is to be written
     * @param offset - the offset at which the data is to be written
     * @param data - the data to write */
    void writeToFile(RandomAccessFile file, long offset, byte[] data) {
        try {
            file.seek(offset);
            file.write(data);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     @return the file size after appending the data
     */
    public long addBytes(byte[] data) {
        // Appends at the current end. The returned size minus data.length is where the data
        // starts.
        synchronized (this) {
            writeBytes(fileSize, data);
            return fileSize;
        }
    }

    /** Closes all open blocks and deletes the block files of this file. */
    protected void clear() {
        synchronized (this) {
            for (RandomAccessFile raf : blocks.values()) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            blocks.clear();
            // Deletes every file whose name starts with filename. "items" also matches
            // "items.history".
            File[] files = dir.listFiles((d, name) -> name.startsWith(filename));
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
            fileSize = 0;
        }
    }
}
