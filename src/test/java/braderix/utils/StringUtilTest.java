package braderix.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void doubleByteCharsCountTwiceInLengthAndCut() {
        assertEquals(6, StringUtil.getASCLength("ab中文"));
        assertEquals(0, StringUtil.getASCLength(null));
        assertEquals(3, StringUtil.getASCLength("a\u3000"));
        // a char that only half fits is left out
        assertEquals("ab", StringUtil.subASCString("ab中文", 3));
        assertEquals("ab中", StringUtil.subASCString("ab中文", 4));
        assertEquals("ab中文", StringUtil.subASCString("ab中文", 6));
        assertNull(StringUtil.subASCString(null, 4));
    }

    @Test
    public void spacesAndDigest() {
        assertEquals("a b  ", StringUtil.wipeOffPrefixSpaces(" \u3000a b  "));
        assertEquals("  a b", StringUtil.wipeOffSuffixSpaces("  a b \u3000"));
        assertEquals("GalaxySII", StringUtil.wipeOffSpaces(" Galaxy S II "));
        assertNull(StringUtil.wipeOffPrefixSpaces(null));

        assertEquals("900150983cd24fb0d6963f7d28e17f72", StringUtil.getMd5("abc".getBytes()));
        byte[] data = new byte[5000];
        data[4999] = 7;
        assertArrayEquals(data, StringUtil.inputStreamToByte(new ByteArrayInputStream(data)));
    }
}
