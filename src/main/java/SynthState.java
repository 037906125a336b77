/**
 * Holds the player's counters and buffers (calendar, map position, inventory); reset clears them
 * without reallocating anything.
 */
public class SynthState {

    int moveState;
    int mapX;
    int mapY;
    int coins;
    int ifFlag;
    int areaOffset;
    int homeX;
    int homeY;
    int facing;
    int inputIndex;
    int delayCount;
    int stackCount;
    int jumpIndex;
    int wave;
    int caseFlag;
    int hold;
    int homeFacing;
    int stamina;
    int attack;
    int doFlag;
    int capacity;
    int echo;
    int amplitude;
    int luck;
    int charIndex;
    int quality;
    int location;
    int offset;
    int month;
    int day;
    int frame;
    int tryFlag;
    int characterIndex;
    int[] frameBuf = new int[5];
    int[] delayBuf = new int[5];
    int chunk;
    int level;
    int yRate;
    int byteFlag;
    int[] glideBuf = new int[20];
    int[] zoneBuf = new int[341];
    int[] intBuf = new int[3];
    int[] regBuf = new int[3];
    int[] pitchBuf = new int[341];
    int[] locationLevels = new int[5];
    String label;
    int[] mixBuf = new int[72];
    int[] elseBuf = new int[170];

    /**
     * The constructor fills both Slot arrays once, and reset only writes into those Slot objects,
     * so a null element would make reset throw a NullPointerException.
     */
    Slot inventory[] = new Slot[128];
    Slot shortCells[] = new Slot[4];


    int[] forBuf = new int[128];
    /**
     * One loop over 0..127 fills both arrays; the i<=3 guard keeps shortCells within its 4
     * elements.
     */
    public SynthState() {
        for (int i = 0; i <= 127; i++) {
            if(i<=3){
                shortCells[i] = new Slot();
            }
            inventory[i] = new Slot();
        }

    }
    /**
     * Zeroes every counter and buffer in place, so references to these arrays or Slot objects held
     * elsewhere stay valid and see the cleared values.
     */
    public void reset() {
        moveState = 0;
        mapX = 0;
        mapY = 0;
        coins = 0;
        ifFlag = 0;
        areaOffset = 0;
        homeX = 0;
        homeY = 0;
        facing = 0;
        inputIndex = 0;
        delayCount = 0;
        stackCount = 0;
        jumpIndex = 0;
        wave = 0;
        caseFlag = 0;
        hold = 0;
        homeFacing = 0;
        stamina = 0;
        attack = 0;
        doFlag = 0;
        capacity = 0;
        echo = 0;
        amplitude = 0;
        luck = 0;
        charIndex = 0;
        quality = 0;
        location = 0;
        offset = 0;
        month = 0;
        day = 0;
        frame = 0;
        tryFlag = 0;
        characterIndex = 0;
        // The bound of 4 matches length 5 of both frameBuf and delayBuf.
        for (int i = 0; i <= 4; i++) {
            frameBuf[i] = 0;
            delayBuf[i] = 0;
        }
        chunk = 0;
        level = 0;
        yRate = 0;
        byteFlag = 0;
        // A single pass over 0..340 covers the longest arrays, zoneBuf and pitchBuf; each guard
        // stops at its own array's last index, for example glideBuf of length 20 at 19 and mixBuf
        // of length 72 at 71.
        for (int i = 0; i <= 340; i++) {
            if(i<=19){
                glideBuf[i] = 0;
            }
            zoneBuf[i] = 0;
            if(i<=2){
                intBuf[i] = 0;
                regBuf[i] = 0;
            }
            pitchBuf[i] = 0;
            if(i<=4){
                locationLevels[i] = 0;
            }
            if(i<=71){
                mixBuf[i] = 0;
            }
            if(i<=169){
                elseBuf[i] = 0;
            }
            if(i<=127){
                forBuf[i] = 0;
            }
        }
        // label becomes an empty string rather than null, so calling methods on it after reset
        // does not throw.
        label = "";
        // Clears the id and count of each existing Slot; the i<=3 guard limits shortCells to its 4
        // cells.
        for (int i = 0; i <= 127; i++) {
            inventory[i].itemId = 0;
            inventory[i].count = 0;
            if(i<=3){
                shortCells[i].itemId = 0;
                shortCells[i].count = 0;
            }
        }
    }

}
