package com.talletia.sdk.visitor;

/**
 * Collects the chunks of one message until all of them have arrived
 */
public class DataChunkStorage {
    public String[] chunks;
    public int receivedCount = 0;

    /**
     * Constructor
     *
     * @param size int
     */
    public DataChunkStorage(int size) {
        // One slot per chunk index; the count is fixed at creation.
        chunks = new String[size];
    }

    /**
     * Add a chunk
     *
     * @param chunk String
     * @param index int
     */
    public void addChunk(String chunk, int index) {
        // Out-of-range indexes are dropped without error.
        if (index < 0 || index >= chunks.length) {
            return;
        }
        // Only the first arrival for a slot counts; a duplicate replaces the text but cannot make
        // receivedAll true early.
        if (chunks[index] == null) {
            receivedCount++;
        }
        chunks[index] = chunk;
    }

    /**
     * Returns the content
     *
     * @return String
     */
    public String getContent() {
        // Joins in index order; call only after receivedAll, since an empty slot appends "null".
        StringBuilder content = new StringBuilder();
        for (String chunk : chunks) {
            content.append(chunk);
        }
        return content.toString();
    }

    /**
     * Received all packages?
     *
     * @return boolean
     */
    public boolean receivedAll() {
        // With size 3 this is true once indexes 0, 1 and 2 have each arrived.
        return receivedCount == chunks.length;
    }
}
