/*
 * Immutable record of one terminal entry, made of a time string, raw bytes and an integer type,
 * with value equality and a readable toString.
 */
package app.cysario;

import app.collections.Checks;

import java.util.Arrays;

public final class TerminalData {
    public final byte[] data;
    public final String time;
    public final int type;

    public TerminalData(String time, byte[] data, int type) {
        this.time = time;
        this.data = data;
        this.type = type;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof TerminalData)) {
                return false;
            }
            TerminalData terminalData = (TerminalData) obj;
            // All three fields must match, and the array is compared through Checks.areEqual.
            if (!Checks.areEqual(this.time, terminalData.time) || !Checks.areEqual(this.data, terminalData.data) || this.type != terminalData.type) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Hashes the array by content with Arrays.hashCode, then combines time, data and type with
        // multiplier 31.
        return Integer.hashCode(this.type) + ((Arrays.hashCode(this.data) + (this.time.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        // Arrays.toString prints the byte values rather than the array's identity.
        return "TerminalData(time=" + this.time + ", data=" + Arrays.toString(this.data) + ", type=" + this.type + ")";
    }
}
