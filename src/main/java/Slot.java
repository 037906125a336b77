/**
 * Mutable count and short type pair; reset sets both to zero.
 */
public class Slot {

    int count;
    short itemId;

}
