package braderix.encrypt;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class RC4Test {

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return b;
    }

    @Test
    public void knownVectorsAsOneStreamPerDirection() {
        RC4 send = new RC4();
        send.setKey("Key".getBytes());
        assertArrayEquals(hex("BBF316E8D940AF0AD3"), send.doRc4("Plaintext".getBytes()));

        // TCP: the stream goes on across calls, and the receiving side reads from an offset
        RC4 split = new RC4();
        split.setKey("Secret".getBytes());
        byte[] first = split.doRc4("Attack".getBytes());
        byte[] buf = " at dawn....".getBytes();
        byte[] rest = split.doRc4(buf, 0, 8);
        byte[] all = hex("45A01F645FC35B383552544B9BF5");
        assertArrayEquals(java.util.Arrays.copyOfRange(all, 0, 6), first);
        assertArrayEquals(java.util.Arrays.copyOfRange(all, 6, 14), rest);

        // a second instance with the same key decrypts
        RC4 recv = new RC4();
        recv.setKey("Wiki".getBytes());
        byte[] in = new byte[16];
        System.arraycopy(hex("1021BF0420"), 0, in, 0, 5);
        assertArrayEquals("pedia".getBytes(), recv.doRc4(in, 0, 5));
    }
}
