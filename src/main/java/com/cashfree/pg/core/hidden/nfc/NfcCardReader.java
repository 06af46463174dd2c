/*
 * readCard runs the exchange through send, which checks each answer's status word and strips it
 * off. The commands themselves come from select, processingOptions and readRecord. Every answer
 * body, the GPO answer included, is appended to one buffer that toResponse searches with find. The
 * connection is closed in every case, and a refused command or a missing field surfaces as an
 * IOException.
 */
package com.cashfree.pg.core.hidden.nfc;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads a payment card over IsoDep: SELECT PPSE, SELECT the first application, GET PROCESSING
 * OPTIONS, then READ RECORD over the AFL (or SFI 1 until a record is refused). The card number
 * and expiry come from tag 5A and 5F24, or from the track 2 data (tag 57).
 */
public class NfcCardReader {

    public NfcCardResponse readCard(Tag tag) throws IOException {
        IsoDep isoDep = IsoDep.get(tag);
        if (isoDep == null) {
            throw new IOException("Tag is not IsoDep");
        }
        isoDep.connect();
        try {
            // find returns the first tag 4F in depth-first order, so when the card lists several
            // directory entries the earliest one is used.
            byte[] aid = find(send(isoDep, select("2PAY.SYS.DDF01".getBytes(StandardCharsets.US_ASCII))), 0x4F);
            if (aid == null) {
                throw new IOException("No payment application on the card");
            }
            byte[] gpo = send(isoDep, processingOptions(find(send(isoDep, select(aid)), 0x9F38)));
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // The GPO answer goes into the buffer as well, so toResponse also searches it for the
            // card fields.
            data.write(gpo);
            // Format 1 answers tag 80: the AIP (2 bytes) then the AFL. Format 2 answers tag 94.
            byte[] format1 = find(gpo, 0x80);
            byte[] afl = format1 != null ? Arrays.copyOfRange(format1, 2, format1.length) : find(gpo, 0x94);
            if (afl != null) {
                // Each AFL entry is 4 bytes: the SFI in the top five bits of the first byte, then
                // the first and last record numbers. A trailing partial entry is skipped. Example:
                // 08 01 03 00 reads records 1 to 3 of SFI 1.
                for (int i = 0; i + 3 < afl.length; i += 4) {
                    for (int record = afl[i + 1]; record <= afl[i + 2]; record++) {
                        data.write(send(isoDep, readRecord(record, (afl[i] & 0xFF) >> 3)));
                    }
                }
            } else {
                // Without an AFL, records 1 to 15 of SFI 1 are tried. transceive is called
                // directly so that a refused record ends the loop instead of throwing, and the
                // status bytes are cut off by hand.
                for (int record = 1; record < 16; record++) {
                    byte[] answer = isoDep.transceive(readRecord(record, 1));
                    if (!succeeded(answer)) {
                        break;
                    }
                    data.write(answer, 0, answer.length - 2);
                }
            }
            return toResponse(hex(aid), data.toByteArray());
        } finally {
            isoDep.close();
        }
    }

    private static NfcCardResponse toResponse(String aid, byte[] data) throws IOException {
        byte[] pan = find(data, 0x5A);
        byte[] expiry = find(data, 0x5F24);
        // Numbers shorter than the field are padded with F nibbles, so 371449635398431F becomes
        // 371449635398431.
        String number = pan != null ? hex(pan).replace("F", "") : null;
        String yymm = expiry != null ? hex(expiry).substring(0, 4) : null;
        byte[] track2 = find(data, 0x57);
        if (track2 != null) {
            String text = hex(track2);
            // Track 2 puts D between number and expiry. Example: 4111111111111111D2512201... gives
            // number 4111111111111111 and expiry 2512, and each is used only when its own tag was
            // missing.
            int separator = text.indexOf('D');
            if (number == null) {
                number = text.substring(0, separator);
            }
            if (yymm == null) {
                yymm = text.substring(separator + 1, separator + 5);
            }
        }
        if (number == null || yymm == null) {
            throw new IOException("No card number or expiry on the card");
        }
        // Reorders YYMM to MM/YY, so 2512 becomes 12/25.
        String expireDate = yymm.substring(2, 4) + "/" + yymm.substring(0, 2);
        return new NfcCardResponse(new NfcCardResponse.EmvCard(NfcCardResponse.CardType.fromAid(aid), number, expireDate));
    }

    private static byte[] send(IsoDep isoDep, byte[] command) throws IOException {
        byte[] answer = isoDep.transceive(command);
        if (!succeeded(answer)) {
            throw new IOException("Card refused " + hex(command) + ": " + hex(answer));
        }
        return Arrays.copyOf(answer, answer.length - 2);
    }

    private static boolean succeeded(byte[] answer) {
        int n = answer.length;
        // Success means the last two bytes are 90 00; an answer shorter than two bytes counts as
        // refused.
        return n >= 2 && answer[n - 2] == (byte) 0x90 && answer[n - 1] == 0;
    }

    private static byte[] select(byte[] name) {
        byte[] command = new byte[name.length + 6];
        System.arraycopy(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, (byte) name.length}, 0, command, 0, 5);
        System.arraycopy(name, 0, command, 5, name.length);
        return command;
    }

    /**
     * GET PROCESSING OPTIONS with the PDOL's fields all zero (an empty PDOL when there is none).
     */
    private static byte[] processingOptions(byte[] pdol) {
        // The PDOL lists tag and length pairs with no values, and only the lengths are summed.
        // Example: for 9F 66 04 9F 02 06, each two-byte tag is skipped and the total is 4 + 6 =
        // 10.
        int length = 0;
        int i = 0;
        while (pdol != null && i < pdol.length) {
            if ((pdol[i++] & 0x1F) == 0x1F) {
                // Further tag bytes follow while bit 8 is set.
                while ((pdol[i++] & 0x80) != 0) ;
            }
            length += pdol[i++] & 0xFF;
        }
        // The command is seven header bytes, then length zero bytes, then a final zero byte. A
        // length of 10 gives 18 bytes, and no PDOL gives 8.
        byte[] command = new byte[length + 8];
        System.arraycopy(new byte[]{(byte) 0x80, (byte) 0xA8, 0x00, 0x00, (byte) (length + 2), (byte) 0x83, (byte) length}, 0, command, 0, 7);
        return command;
    }

    private static byte[] readRecord(int record, int sfi) {
        // P2 holds the SFI shifted up three bits with 4 in the low bits, so SFI 1 gives 0C.
        return new byte[]{0x00, (byte) 0xB2, (byte) record, (byte) ((sfi << 3) | 4), 0x00};
    }

    /**
     * The value of the first BER-TLV field with the wanted tag, searching constructed fields too.
     */
    static byte[] find(byte[] data, int wanted) {
        int i = 0;
        while (i < data.length) {
            int first = data[i++] & 0xFF;
            if (first == 0x00 || first == 0xFF) {
                continue;
            }
            int tag = first;
            // A first byte with all five low bits set starts a multi-byte tag: 5F 24 becomes
            // 0x5F24, and reading stops at 24 because its top bit is clear.
            if ((first & 0x1F) == 0x1F) {
                do {
                    tag = (tag << 8) | (data[i] & 0xFF);
                } while ((data[i++] & 0x80) != 0);
            }
            int length = data[i++] & 0xFF;
            // Above 0x80, the low seven bits count the length bytes that follow, so 81 C8 gives
            // 200.
            if (length > 0x80) {
                int bytes = length & 0x7F;
                for (length = 0; bytes > 0; bytes--) {
                    length = (length << 8) | (data[i++] & 0xFF);
                }
            }
            if (i + length > data.length) {
                return null;
            }
            byte[] value = Arrays.copyOfRange(data, i, i + length);
            if (tag == wanted) {
                return value;
            }
            // Bit 6 of the first tag byte marks a constructed field, such as 70 or 77, whose value
            // is itself searched before any later siblings.
            byte[] inner = (first & 0x20) != 0 ? find(value, wanted) : null;
            if (inner != null) {
                return inner;
            }
            i += length;
        }
        return null;
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }
}
