/**
 * Mutable count and item id pair (one inventory stack); SynthState.reset sets both to zero.
 */
public class Slot {

    int count;
    short itemId;

}
