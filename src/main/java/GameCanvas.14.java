import javax.microedition.lcdui.Canvas;

class GameCanvas extends Canvas implements Runnable{

	int tickLimit = 341;

	byte treasureCount = 18;

	public static final byte KEY_CODE_THREE = (byte) 21;
	public static final byte KEY_CODE_TWO = (byte) 33;

	byte MENU_MAIN = 1;
	byte KIND_FLYING = 9;
	byte KIND_RANGER = 19;
	byte ACTION_DONE = 10;

	byte cursorCol = 7;
	byte SLOT_SECOND = 2;

	// boolean fields

	boolean isFlashing;

	byte[] buffer;

	boolean isReady;

	short counter;
	int actionCount;

/**
 * These nested classes are not static, so every instance needs an enclosing GameCanvas to be
 * created.
 */
class ItemSet {
    short aa;
    short rowstep;
    short sum2;
    short side;
    short line;
    short index;
}

class Rect {
    int c0 = 0;
    int c8 = 0;
    int sz0 = 0;
    int c10 = 0;
    int c2 = 0;
    int c11 = 0;
}

class Frame {
    short startX, startY;
    short idx, col;
    short[] arr = new short[10];
}

class Attributes {
    // Attribute values
    short a0, a1, a2, a3, a4, a5, a6, a7, a8;
}

class Anchor {
    short anchorX, anchorY, anchorW;
}

class IntRegs {
    int c0, c1, c2, c3, c4, c5, c6, c7, c8, c9;

    public void reset() {
        c0 = 0; c1 = 0; c2 = 0;
        c3 = 0; c4 = 0; c5 = 0;
        c6 = 0; c7 = 0; c8 = 0;
        // c10 is declared below this method, which Java allows for fields, so this still zeroes
        // all eleven registers c0 to c10.
        c9 = 0; c10 = 0;
    }

    int c10;  // Working registers

}

class Counters {
    int i1, i2, i3, i4, i5, i6;

    public void reset() {
        i1 = 0; i2 = 0; i3 = 0; i4 = 0; i5 = 0; i6 = 0;
    }

}

class ArrayRegs {
    int n1, n2, n3, n4, n5, n6, n7, n8, n9, n10, n11;
    int[] arr;
    int[] lastOpArr;
    int[] eight;
    int[] nine;

    public ArrayRegs() {
        // Scratch A (2 ints)
        arr = new int[2];

        // Scratch C (2 ints)
        lastOpArr = new int[2];

        // Scratch D (2 ints)
        eight = new int[2];
        nine = new int[2];
    }

    public void reset() {
        n1 = 0;
        n2 = 0;
        n3 = 0;
        n4 = 0;
        n5 = 0;
        n6 = 0;
        n7 = 0;
        n8 = 0;
        n9 = 0;
        n10 = 0;
        n11 = 0;
        // The bound 2 matches the four arrays made in the constructor; if any of them is resized,
        // this must change too, or reset throws or leaves stale entries.
        for (int i = 0; i < 2; i++) {
            arr[i] = 0;
            lastOpArr[i] = 0;
            eight[i] = 0;
            nine[i] = 0;
        }
    }
}

class Config {
    short items;
    short hdr;
    short idx;
    short cntA;
    short entries;
    short cntB;
    short sub;
    short cnt2;
    short arr;
    short cnt;
    short tableData;
    short flag;
}

class SaveData {
    int riverArrivalTimer;
    int g2;
    int currentRouteNode, targetRouteNode;
    int coins;
    int g5;
    int[] dragonStatus = {1, 0, 0, 0, 0, 0, 0};
    /**
     * Twenty-one slots, so valid indexes run from 0 to 20.
     */
    int[] dragonCounter = new int[20 + 1];
}
}
