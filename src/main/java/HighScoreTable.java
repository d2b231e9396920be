import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * 积分榜: tables of named scores, kept in record 1 of a record store.
 */
public class HighScoreTable {
    private String storeName;
    private String[][] names;
    private int[][] scores;
    private int rowCount;
    /**
     * When true a higher score ranks first, otherwise a lower one.
     */
    private boolean higherFirst;

    /**
     * Loads the tables saved in the record store, or fills every row with the default name and
     * score when nothing is saved yet.
     */
    public HighScoreTable(String storeName, String defaultName, int defaultScore, int tableCount, int rowCount,
            boolean higherFirst) throws Exception {
        this.storeName = storeName;
        this.rowCount = rowCount;
        this.higherFirst = higherFirst;
        names = new String[tableCount][rowCount];
        scores = new int[tableCount][rowCount];

        RecordStore store = RecordStore.openRecordStore(storeName, true);
        try {
            DataInputStream in = null;
            if (store.getNumRecords() > 0) {
                in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            }
            for (int t = 0; t < tableCount; t++) {
                for (int r = 0; r < rowCount; r++) {
                    if (in != null) {
                        names[t][r] = in.readUTF();
                        scores[t][r] = in.readInt();
                    } else {
                        names[t][r] = defaultName;
                        scores[t][r] = defaultScore;
                    }
                }
            }
        } finally {
            store.closeRecordStore();
        }
    }

    public int getCount() {
        return rowCount;
    }

    public String getName(int table, int row) {
        return names[table][row];
    }

    public int getScore(int table, int row) {
        return scores[table][row];
    }

    private boolean beats(int score, int other) {
        return higherFirst ? score > other : score < other;
    }

    /**
     * True when the score would take a row, that is when it beats the last one.
     */
    public boolean isHighScore(int table, int score) {
        return beats(score, scores[table][rowCount - 1]);
    }

    /**
     * Puts the score above the first row it beats; the rows below move down and the last drops
     * out.
     */
    public void addScore(int table, String name, int score) {
        for (int r = 0; r < rowCount; r++) {
            if (beats(score, scores[table][r])) {
                for (int below = rowCount - 1; below > r; below--) {
                    names[table][below] = names[table][below - 1];
                    scores[table][below] = scores[table][below - 1];
                }
                names[table][r] = name;
                scores[table][r] = score;
                return;
            }
        }
    }

    public void save() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int t = 0; t < names.length; t++) {
            for (int r = 0; r < rowCount; r++) {
                out.writeUTF(names[t][r]);
                out.writeInt(scores[t][r]);
            }
        }
        byte[] data = bytes.toByteArray();

        RecordStore store = RecordStore.openRecordStore(storeName, true);
        try {
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }
}
