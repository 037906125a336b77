/**
 * Groups fourteen int fields that reset() sets back to zero; since Java starts int fields at zero,
 * a fresh instance and a reset one hold the same values.
 */
public class ResetFlags {

    int nullFlag;
    int intFlag;
    int tryFlag;
    int ifFlag;
    int mode;
    int newFlag;
    int gotoFlag;
    int doFlag;
    int byteFlag;
    int charFlag;
    int caseFlag;
    int forFlag;
    int elseFlag;
    int longFlag;

    public void reset() {
        nullFlag = 0;
        intFlag = 0;
        tryFlag = 0;
        ifFlag = 0;
        mode = 0;
        newFlag = 0;
        gotoFlag = 0;
        doFlag = 0;
        byteFlag = 0;
        charFlag = 0;
        caseFlag = 0;
        forFlag = 0;
        elseFlag = 0;
        longFlag = 0;
    }

}
