/*
 * Stand-in for the sled vendor SDK's SelectionCriterias: up to eight tag selection criteria, each a
 * mask that a tag's memory has to match for the tag to take part in an inventory or access.
 */
package co.kr.veldazo.sled;

import java.util.ArrayList;
import java.util.List;

public class SelectionCriterias {
    /**
     * Memory bank 0..3, hex mask, offset in bytes into the bank (4 is where the EPC starts in
     * bank 1, after CRC and PC), length in bits of the mask that counts, and the action.
     */
    public static class Criteria {
        public final int bank, offset, length, action;
        public final String mask;

        Criteria(int bank, String mask, int offset, int length, int action) {
            this.bank = bank;
            this.mask = mask;
            this.offset = offset;
            this.length = length;
            this.action = action;
        }
    }

    private final List<Criteria> criteria = new ArrayList<>();

    public List<Criteria> getCriteria() {
        return criteria;
    }

    /**
     * Adds a criterion; -3 when the bank, mask or length is out of range.
     */
    public int makeCriteria(int bank, String mask, int offset, int length, int action) {
        if (bank < 0 || bank > 3 || mask == null || !mask.matches("[0-9A-Fa-f]+") || offset < 0
                || length < 1 || length > mask.length() * 4) {
            return -3;
        }
        criteria.add(new Criteria(bank, mask, offset, length, action));
        return 0;
    }
}
