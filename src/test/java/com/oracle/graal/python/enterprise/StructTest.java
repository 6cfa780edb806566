/*
 * Checks the Python struct module against fixed CPython results by running Python snippets in the
 * shared Context. setUp imports struct and _struct once. Its guard runs before every snippet and
 * confirms that struct's functions are the _struct ones. Each test covers one area: packing,
 * unpacking, pack_into, unpack_from, iter_unpack, sizes and cache, error messages, and byte order
 * and alignment. A test fails at the first assert or err that does not hold.
 */
package com.oracle.graal.python.enterprise;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The _struct module through Python code; expected values are CPython's.
 */
public class StructTest extends PythonContextTest {
    @BeforeAll
    static void setUp() {
        open("""
                        import struct, _struct
                        """, "assert struct.pack is _struct.pack and struct.Struct is _struct.Struct");
    }

    @Test
    void pack() {
        // With '<' nothing is padded, so '<hIq?3sd' packs 2+4+8+1+3+8 = 26 bytes, and 3s pads
        // b'ab' with one zero byte. An object with only __index__ is accepted for both Q and d: 7
        // packs as 0x07 plus seven zeros, and 7.0 as six zeros then 0x1c 0x40, which gives the 13
        // zeros expected. Native 'P' takes -1 as all ones in 8 bytes.
        check("""
                        assert struct.pack('<hIq?3sd', -2, 7, 1 << 40, True, b'ab', 1.5) == \\
                            b'\\xfe\\xff\\x07\\x00\\x00\\x00\\x00\\x00\\x00\\x00\\x00\\x01\\x00\\x00\\x01ab\\x00\\x00\\x00\\x00\\x00\\x00\\x00\\xf8?'
                        assert struct.pack(b'>QbxH', (1 << 64) - 1, -1, 258) == b'\\xff' * 9 + b'\\x00\\x01\\x02'
                        assert struct.pack('<3pc?e', b'abcd', b'z', [], 1.5) == b'\\x02abz\\x00\\x00>'
                        assert struct.Struct('<i').pack(-1) == b'\\xff\\xff\\xff\\xff'
                        assert struct.pack('<f', float('-inf')) + struct.pack('>e', float('inf')) == b'\\x00\\x00\\x80\\xff|\\x00'
                        class I:
                            def __index__(self): return 7
                        assert struct.pack('<Qd', I(), I()) == b'\\x07' + bytes(13) + b'\\x1c@' and struct.pack('P', -1) == b'\\xff' * 8
                        """);
    }

    @Test
    void unpack() {
        // For '3p' the count byte 5 is larger than the two data bytes that follow, so only b'ab'
        // comes back. '0p' on empty input still yields one empty bytes value. A sliced memoryview
        // is read from the start of its slice.
        check("""
                        assert struct.unpack('>HxL', b'\\x01\\x02\\x00\\x00\\x00\\x00\\x05') == (258, 5)
                        assert struct.unpack('<Qqb?', b'\\xff' * 17 + b'\\x02') == ((1 << 64) - 1, -1, -1, True)
                        assert struct.unpack('<3pc2se', b'\\x05abzxy\\x00<') == (b'ab', b'z', b'xy', 1.0) and struct.unpack('0p', b'') == (b'',)
                        assert struct.Struct('>i').unpack(bytearray(b'\\xff\\xff\\xff\\xfe')) == (-2,)
                        assert struct.unpack('<hh', memoryview(b'\\x01\\x00\\x02\\x00\\x03\\x00')[2:]) == (2, 3)
                        """);
    }

    @Test
    void packInto() {
        // A negative offset counts from the end, so -2 on the 8-byte buffer puts 0x102 big-endian
        // into the last two bytes and leaves the rest alone. Read-only bytes fail with TypeError,
        // not struct.error.
        check("""
                        buf = bytearray(8)
                        struct.Struct('<i').pack_into(buf, 2, 5)
                        assert buf == b'\\x00\\x00\\x05\\x00\\x00\\x00\\x00\\x00'
                        struct.pack_into('>H', memoryview(buf), -2, 0x102)
                        assert buf == b'\\x00\\x00\\x05\\x00\\x00\\x00\\x01\\x02'
                        err(lambda: struct.pack_into('i', b'1234', 0, 1), TypeError, 'pack_into() argument must be read-write bytes-like object, not bytes')
                        """);
    }

    @Test
    void unpackFrom() {
        // b'\x01\x02' read as '<h' is 0x0201 = 513, and from offset 1 it is 0x0302 = 770. Offset
        // -1 on b'abcdef' reads the last byte, 102, and the offset may be given by keyword.
        check("""
                        assert struct.unpack_from('<h', b'\\x01\\x02\\x03') == (513,)
                        assert struct.unpack_from('<h', b'\\x01\\x02\\x03', 1) == (770,)
                        assert struct.unpack_from('b', buffer=b'abcdef', offset=-1) == (102,)
                        assert struct.Struct('<h').unpack_from(b'xyz\\x01\\x00', offset=3) == (1,)
                        """);
    }

    @Test
    void iterUnpack() {
        // '<hb' is 3 bytes, so 6 bytes give two tuples, and __length_hint__ counts down 2, 1, 0.
        // Once exhausted, the iterator raises StopIteration with an empty message. Later, it has
        // read 2 of the 8 bytes and it2 has read 6. After the cut to 3 bytes neither may read past
        // the new end, so it yields nothing and it2 reports 0.
        check("""
                        assert list(struct.iter_unpack('<h', b'\\x01\\x00\\x02\\x00')) == [(1,), (2,)]
                        it = struct.Struct('<hb').iter_unpack(bytearray(b'\\x01\\x00\\x02\\x03\\x00\\x04'))
                        assert iter(it) is it and it.__length_hint__() == 2
                        assert next(it) == (1, 2) and it.__length_hint__() == 1
                        assert list(it) == [(3, 4)] and it.__length_hint__() == 0
                        err(lambda: next(it), StopIteration, '')
                        b = bytearray(8)
                        it, it2 = struct.iter_unpack('<h', b), struct.iter_unpack('<h', b)
                        next(it), next(it2), next(it2), next(it2)
                        b[3:] = b''  # the host lets the buffer shrink under the iterators
                        assert list(it) == [] and it2.__length_hint__() == 0
                        """);
    }

    @Test
    void calcsizeStructAndCache() {
        // Native '@bi' pads the byte up to the int's 4-byte alignment, giving 8, while '<bi' has
        // no padding and gives 5. Struct keeps its format as str even when given bytes. Sizes must
        // stay right after _clearcache empties the format cache.
        check("""
                        assert struct.calcsize('@bi') == 8 and struct.calcsize(b'<bi') == 5
                        assert struct.calcsize('2147483647c') == 2147483647 and struct.unpack('<3h2s2?', bytes(range(10))) == (256, 770, 1284, b'\\x06\\x07', True, True)
                        s = struct.Struct(b'<hd')
                        assert (s.format, s.size) == ('<hd', 10)
                        assert struct.Struct(format='3s').format == '3s'
                        struct._clearcache()
                        assert struct.calcsize('<hd') == 10
                        assert struct.error is _struct.error is _struct.StructError and issubclass(struct.error, Exception)
                        """);
    }

    @Test
    void errors() {
        // Wording depends on code and mode. 'b' says 'byte format', and standard 'h', 'I' and 'H'
        // name their ranges. Native 'q' and 'Q' only say 'argument out of range', and a raising
        // __float__ counts as not a float. unpack_from at offset 4 needs 4+4 = 8 bytes against 6.
        // For negative offsets the space test comes first: -3 with a 4-byte item reports no space,
        // while -10 on 6 bytes, where -10+4 is not above 0, reports out of range.
        check("""
                        E = struct.error
                        err(lambda: struct.pack('b', 300), E, 'byte format requires -128 <= number <= 127')
                        err(lambda: struct.pack('>h', 70000), E, "'h' format requires -32768 <= number <= 32767")
                        err(lambda: struct.pack('<I', 1 << 63), E, "'I' format requires 0 <= number <= 4294967295")
                        err(lambda: struct.pack('>H', type('J', (), {'__index__': lambda s: 1 << 63})()), E, "'H' format requires 0 <= number <= 65535")
                        err(lambda: struct.pack('q', 1 << 64), E, 'argument out of range')
                        err(lambda: struct.pack('Q', -1), E, 'argument out of range')
                        err(lambda: struct.pack('i', 1.5), E, 'required argument is not an integer')
                        err(lambda: struct.pack('d', 'x'), E, 'required argument is not a float')
                        err(lambda: struct.pack('e', type('F', (), {'__float__': lambda s: 1 / 0})()), E, 'required argument is not a float')
                        err(lambda: struct.pack('s', 1), E, "argument for 's' must be a bytes object")
                        err(lambda: struct.pack('c', b'ab'), E, 'char format requires a bytes object of length 1')
                        err(lambda: struct.pack('3s2i', b'', 1), E, 'pack expected 3 items for packing (got 2)')
                        err(lambda: struct.pack('iy', 1), E, 'bad char in struct format: y')
                        err(lambda: struct.calcsize('i3'), E, 'repeat count given without format specifier')
                        err(lambda: struct.Struct(1), TypeError, 'Struct() argument 1 must be a str or bytes object, not int')
                        err(lambda: struct.unpack('i', b'abc'), E, 'unpack requires a buffer of 4 bytes')
                        err(lambda: struct.unpack_from('i', b'abcdef', 4), E,
                            'unpack_from requires a buffer of at least 8 bytes for unpacking 4 bytes at offset 4 (actual buffer size is 6)')
                        err(lambda: struct.unpack_from('i', b'ab', -3), E, 'not enough data to unpack 4 bytes at offset -3')
                        err(lambda: struct.pack_into('i', bytearray(6), 4, 1), E,
                            'pack_into requires a buffer of at least 8 bytes for packing 4 bytes at offset 4 (actual buffer size is 6)')
                        err(lambda: struct.pack_into('i', bytearray(2), -3, 1), E, 'no space to pack 4 bytes at offset -3')
                        err(lambda: struct.pack_into('i', bytearray(6), -10, 1), E, 'offset -10 out of range for 6-byte buffer')
                        err(lambda: struct.iter_unpack('i', b'abcde'), E, 'iterative unpacking requires a buffer of a multiple of 4 bytes')
                        err(lambda: struct.iter_unpack('0s', b''), E, 'cannot iteratively unpack with a struct of length 0')
                        """);
    }

    @Test
    void byteOrderAndAlignment() {
        // Native mode aligns each item to its size. '@cq' puts q at 8 for 16 bytes, '@cPn' puts P
        // at 8 and n at 16 for 24, and '@b0i' still aligns to 4 with a zero count. The other modes
        // never pad, so '=lL' is 8. n is a NaN made from raw bytes, and the expected bytes fix how
        // its sign and payload are kept through 'f', 'e' and back to 'd'. 'P' exists only in
        // native mode.
        check("""
                        assert [struct.calcsize(f) for f in ('@ci', '@cq', '@ch', '@ce', 'c5xi', '@b0i', '@3si', '@cPn')] == [8, 16, 4, 4, 12, 4, 8, 24]
                        assert [struct.calcsize(f) for f in ('=ci', '<cq', '>cd', '!ch', '=lL')] == [5, 9, 9, 3, 8]
                        assert struct.pack('@bi', 1, 2) == b'\\x01\\x00\\x00\\x00\\x02\\x00\\x00\\x00'
                        assert struct.pack('>hi', 1, 2) == struct.pack('!hi', 1, 2) == b'\\x00\\x01\\x00\\x00\\x00\\x02'
                        assert struct.pack('<hi', 1, 2) == struct.pack('=hi', 1, 2) == b'\\x01\\x00\\x02\\x00\\x00\\x00'
                        assert struct.unpack('>d', struct.pack('>d', 0.1)) == (0.1,) and struct.pack('>f', 1.0) == b'?\\x80\\x00\\x00'
                        n = struct.unpack('<d', b'\\x01' + bytes(5) + b'\\xf8\\xff')[0]
                        assert struct.pack('>dfe', n, n, n) == b'\\xff\\xf8' + bytes(5) + b'\\x01\\xff\\xc0\\x00\\x00\\xfe\\x00' and struct.pack('<d', *struct.unpack('<e', b'\\x00\\xfe'))[7] == 0xff
                        err(lambda: struct.calcsize('<P'), struct.error, 'bad char in struct format: P')
                        """);
    }
}
