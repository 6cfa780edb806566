/*
 * Exercises PickleBuffer: buffer export and mutability, raw() flattening, release, and pickling
 * with protocol 5 both in band and through buffer_callback. It also checks the round trip through
 * Unpickler, and that lower protocols refuse buffers.
 */
package com.oracle.graal.python.enterprise;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * PickleBuffer and pickling it with protocol 5, in band or out of band.
 */
public class PickleBufferTest extends PythonContextTest {
    @BeforeAll
    static void setUp() {
        // The assertion ensures both PickleBuffer and Pickler are the accelerated implementations
        // rather than the pure-Python ones.
        open("""
                        import pickle, _pickle, io
                        """, "assert pickle.Pickler is _pickle.Pickler and pickle.PickleBuffer is _pickle.PickleBuffer");
    }

    @Test
    void pickleBuffer() {
        // A bytearray gives a writable view, so writing through m changes ba, while bytes gives a
        // read-only one. raw() of a 2x2 'B' cast comes back flat with shape (4,). A [::2] slice is
        // non-contiguous, so raw() refuses it. A second release() is accepted, and after release
        // raw, memoryview and dumps all raise the same ValueError.
        check("""
                        ba = bytearray(b'abc')
                        pb = pickle.PickleBuffer(ba)
                        m = memoryview(pb)
                        assert m.tobytes() == b'abc' and not m.readonly and memoryview(pickle.PickleBuffer(b'x')).readonly
                        m[0] = ord('z')
                        assert ba == b'zbc'
                        raw = pickle.PickleBuffer(memoryview(bytearray(b'abcd')).cast('B', (2, 2))).raw()
                        assert (raw.format, raw.shape, raw.tobytes()) == ('B', (4,), b'abcd')
                        nc = pickle.PickleBuffer(memoryview(b'abcdef')[::2])
                        err(nc.raw, BufferError, 'cannot extract raw buffer from non-contiguous buffer')
                        pb.release()
                        pb.release()
                        msg = 'operation forbidden on released PickleBuffer object'
                        err(pb.raw, ValueError, msg)
                        err(lambda: memoryview(pb), ValueError, msg)
                        err(lambda: pickle.dumps(pb, 5), ValueError, msg)
                        """);
    }

    @Test
    void pickling() {
        // Output for single buffers and a list that repeats pw must equal the pure-Python
        // pickler's bytes. With buffer_callback, the buffers go to the callback in pickling order.
        // pickle.dump and an explicit Pickler append to the same list, bringing it to four
        // entries. Protocols 0 to 4 reject a PickleBuffer, and buffer_callback is rejected in
        // dumps, dump and the constructor alike.
        check("""
                        pw, pr = pickle.PickleBuffer(bytearray(b'ab')), pickle.PickleBuffer(b'cd')
                        for v in [pw, pr, [pw, pr, pw]]:
                            assert pickle.dumps(v, 5) == pickle._dumps(v, 5)
                        assert pickle.dumps(pw, 5) == b'\\x80\\x05\\x95\\x0d\\x00\\x00\\x00\\x00\\x00\\x00\\x00\\x96\\x02' + bytes(7) + b'ab\\x94.'
                        bufs = []
                        assert pickle.dumps([pw, pr], 5, buffer_callback=bufs.append) == b'\\x80\\x05\\x95\\x08' + bytes(7) + b']\\x94(\\x97\\x97\\x98e.'
                        assert bufs == [pw, pr]
                        assert pickle.dumps(pr, 5, buffer_callback=lambda b: 1) == pickle.dumps(pr, 5)
                        f = io.BytesIO()
                        pickle.dump(pr, f, 5, buffer_callback=bufs.append)
                        pickle.Pickler(f, 5, buffer_callback=bufs.append).dump(pw)
                        assert f.getvalue() == b'\\x80\\x05\\x97\\x98.\\x80\\x05\\x97.' and len(bufs) == 4
                        for p in range(5):
                            err(lambda: pickle.dumps(pw, p), pickle.PicklingError, 'PickleBuffer can only pickled with protocol >= 5')
                            msg = 'buffer_callback needs protocol >= 5'
                            err(lambda: pickle.dumps(pw, p, buffer_callback=bufs.append), ValueError, msg)
                            err(lambda: pickle.dump(pw, f, p, buffer_callback=bufs.append), ValueError, msg)
                            err(lambda: pickle.Pickler(f, p, buffer_callback=bufs.append), ValueError, msg)
                        """);
    }

    @Test
    void roundTrip() {
        // When loaded with buffers, the result shares memory with b, so writing 120 through its
        // view changes b's first byte. Without a callback, a writable buffer is pickled in band
        // and loads back as an equal bytearray.
        check("""
                        assert pickle.Unpickler is _pickle.Unpickler
                        b, bufs = bytearray(b'abc'), []
                        d = pickle.dumps(pickle.PickleBuffer(b), 5, buffer_callback=bufs.append)
                        memoryview(pickle.loads(d, buffers=bufs))[0] = 120
                        assert b == bytearray(b'xbc') and pickle.loads(pickle.dumps(pickle.PickleBuffer(bytearray(b'q')), 5)) == bytearray(b'q')
                        """);
    }
}
