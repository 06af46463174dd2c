/*
 * The result of a card read: one EmvCard holding the scheme, card number and MM/YY expiry, all
 * final. NfcCardReader.toResponse builds it once it has found both the number and the expiry.
 */
package com.cashfree.pg.core.hidden.nfc;

public class NfcCardResponse {
    private final EmvCard emvCard;

    public NfcCardResponse(EmvCard emvCard) {
        this.emvCard = emvCard;
    }

    public EmvCard getEmvCard() {
        return emvCard;
    }

    public static final class EmvCard {
        private final CardType type;
        private final String cardNumber;
        private final String expireDate;

        public EmvCard(CardType type, String cardNumber, String expireDate) {
            this.type = type;
            this.cardNumber = cardNumber;
            this.expireDate = expireDate;
        }

        public CardType getType() {
            return type;
        }

        public String getCardNumber() {
            return cardNumber;
        }

        /**
         * MM/YY.
         */
        public String getExpireDate() {
            return expireDate;
        }
    }

    /**
     * Card schemes by the prefix of the application id; UNKNOWN matches every id, so it stays last.
     */
    public enum CardType {
        VISA("A000000003"),
        MASTERCARD("A000000004"),
        AMEX("A000000025"),
        RUPAY("A000000524"),
        UNKNOWN("");

        private final String aidPrefix;

        CardType(String aidPrefix) {
            this.aidPrefix = aidPrefix;
        }

        /**
         * Returns the constant's name, for example RUPAY.
         */
        public String getName() {
            return name();
        }

        /**
         * Constants are checked in declaration order, and the first prefix that starts the
         * upper-case hex AID wins. Example: A0000000031010 gives VISA, while A000000999 matches
         * none of the schemes and reaches UNKNOWN through its empty prefix.
         */
        static CardType fromAid(String aid) {
            for (CardType type : values()) {
                if (aid.startsWith(type.aidPrefix)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }
}
