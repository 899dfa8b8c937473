import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/** The run's numbers, what is kept across runs in one RMS record, and fixed tables. */
public final class GameData {
  private static final String STORE = "runner";
  // The run
  public static int coins;
  public static int meters;
  public static int multiplier = 1;
  // Kept across runs
  private static int bank;
  public static int topScore;
  public static int totalMeters;
  public static int totalCoins;
  private static boolean[] achievements = new boolean[20];
  /** Per power-up (0 doubler, 1 magnet, 2 shield): [0] the level, [1] the next level's price. */
  public static int[][] upgrades = { {0, 250}, {0, 250}, {0, 250} };
  private static boolean loaded = false;
  // Power-up base times in ms
  public static final int shieldTime = 5000;
  public static final int doublerTime = 8000;
  public static final int magnetTime = 8000;
  // The side token's path, one entry per frame
  public static int[] tokenLeftX;
  public static int[] tokenRightX;
  public static int[] tokenY;

  /** Reads the record and builds the tables, on the first call only. */
  public static void load() {
    if ( loaded ) return;
    // Set before reading, so a bad record is not read again and the defaults stay.
    loaded = true;
    // This reads Layout, which must already be set.
    buildTokenPath();
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(STORE, true);
      if ( rs.getNumRecords() > 0 ) {
        // Record 1 is the only record. The fields must be read in exactly the order save writes
        // them.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        bank = in.readInt();
        topScore = in.readInt();
        totalMeters = in.readInt();
        totalCoins = in.readInt();
        // A shorter record stops partway: the fields read before the failure keep the stored
        // values and the rest keep their defaults.
        for (int i = 0; i < 20; i++) { achievements[i] = in.readBoolean(); }
        for (int i = 0; i < 3; i++) {
          upgrades[i][0] = in.readInt();
          upgrades[i][1] = in.readInt();
        }
      }
    } catch (Exception e) {
      // No record yet, or an unreadable one: start afresh
    } finally {
      close(rs);
    }
  }

  public static void save() {
    RecordStore rs = null;
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(bank);
      out.writeInt(topScore);
      out.writeInt(totalMeters);
      out.writeInt(totalCoins);
      for (int i = 0; i < 20; i++) { out.writeBoolean(achievements[i]); }
      for (int i = 0; i < 3; i++) {
        out.writeInt(upgrades[i][0]);
        out.writeInt(upgrades[i][1]);
      }
      byte[] data = bytes.toByteArray();
      rs = RecordStore.openRecordStore(STORE, true);
      // The first add in a new store gets record id 1, which load reads.
      if ( rs.getNumRecords() == 0 ) {
        rs.addRecord(data, 0, data.length);
      } else {
        rs.setRecord(1, data, 0, data.length);
      }
    } catch (Exception e) {
      // The phone has no room: the record keeps its last state
    } finally {
      close(rs);
    }
  }

  private static void close(RecordStore rs) {
    try {
      if ( rs != null ) { rs.closeRecordStore(); }
    } catch (Exception e) {
      // Already closed
    }
  }

  public static int bankedCoins() { return bank; }

  public static void addCoins(int n) { bank += n; }

  public static boolean canAfford(int price) { return bank >= price; }

  public static void spend(int price) { bank -= price; }

  public static void unlockAchievement(int i) { achievements[i] = true; }

  public static boolean isAchievementUnlocked(int i) { return achievements[i]; }

  public static String achievementName(int i) { return Resources.texts.get("ACH_NAME_" + i); }

  public static String achievementText(int i) { return Resources.texts.get("ACH_TEXT_" + i); }

  /** The side token's way down the track's edges, from the horizon past the bottom of the screen. */
  private static void buildTokenPath() {
    int steps = 64;
    tokenLeftX = new int[steps];
    tokenRightX = new int[steps];
    tokenY = new int[steps];
    int depth = Layout.height - Layout.horizonY;
    for (int i = 0; i < steps; i++) {
      // The drop is quadratic: y = depth * i² / 56². Step 28 is a quarter of the way down, step 56
      // reaches the bottom, and steps 57 to 63 go past it.
      int y = depth * i * i / ((steps - 8) * (steps - 8));
      tokenY[i] = Layout.horizonY + y;
      // The token follows the track edges, 3 laneHalf from the middle, as Stage draws them.
      tokenLeftX[i] = (Layout.width >> 1) - 3 * Stage.laneHalf(tokenY[i]);
      tokenRightX[i] = (Layout.width >> 1) + 3 * Stage.laneHalf(tokenY[i]);
    }
  }
}
