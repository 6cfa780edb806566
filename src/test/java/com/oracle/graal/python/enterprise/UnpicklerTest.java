/*
 * Checks that pickle's load functions are _pickle's and that they read three kinds of stream as
 * CPython does: pure-Python pickler output, hand-written opcode streams and CPython-written
 * streams. setUp defines classes in __main__ that hand-written streams name as globals. It also
 * defines lerr, which runs loads with keywords through err. The guard runs before every snippet.
 * Each test covers one part: loads, files, Unpickler and memo, single values, containers, globals
 * and objects, out-of-band buffers and error messages.
 */
package com.oracle.graal.python.enterprise;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The unpickling side of _pickle through Python code. Inputs come from pickle._dumps (the pure
 * Python pickler) or are written by hand; expected values and messages are CPython's.
 */
public class UnpicklerTest extends PythonContextTest {
    @BeforeAll
    static void setUp() {
        // KwNew takes a keyword-only argument in __new__, so a round trip shows that the keyword
        // from __getnewargs_ex__ reaches __new__ again. St doubles its state, so the test can tell
        // BUILD called __setstate__ from a plain attribute update.
        open("""
                        import pickle, _pickle, io, collections, copyreg, datetime
                        from pickle import UnpicklingError as UE
                        def lerr(data, exc, msg, **kw):
                            return err(lambda: pickle.loads(data, **kw), exc, msg)
                        class P:
                            def __init__(self, a): self.a = a
                            def __eq__(self, o): return type(o) is P and o.a == self.a
                        class Slots:
                            __slots__ = ('x', 'y')
                        class St:
                            def __setstate__(self, st): self.v = st * 2
                        class KwNew(int):
                            def __new__(cls, v, *, k): o = int.__new__(cls, v); o.k = k; return o
                            def __getnewargs_ex__(self): return (int(self),), {'k': self.k}
                        """, "assert pickle.Unpickler is _pickle.Unpickler and pickle.loads is _pickle.loads and pickle.load is _pickle.load");
    }

    @Test
    void loads() {
        // Every protocol from 0 to 5 must round-trip the same mixed list, which holds a big int, a
        // non-ASCII str, a long str and a 2000-item list. The two fixed streams carry protocol 2
        // and protocol 5 headers, and both must rebuild o. bytearray and a memoryview slice are
        // accepted as input.
        check("""
                        x = [None, True, 2**70, -3, 1.5, 'é', b'\\x00', bytearray(b'ab'), (1,), {'a': {1, 2}}, frozenset(), collections.OrderedDict(a=1),
                             datetime.date(2020, 1, 2), 'a'*300, list(range(2000))]
                        for p in range(6):
                            assert pickle.loads(pickle._dumps(x, p)) == x, p
                        assert pickle.loads(b"(lp0\\nI1\\naS'abc'\\np1\\na.") == [1, 'abc']
                        o = [{'a': (1, 2.5, b'x', None, True), 'b': {1}}, 2**70, 'é', collections.OrderedDict(z=0)]
                        for cpython_written in [b'\\x80\\x02]q\\x00(}q\\x01(X\\x01\\x00\\x00\\x00aq\\x02(K\\x01G@\\x04\\x00\\x00\\x00\\x00\\x00\\x00c_codecs\\nencode\\nq\\x03X\\x01\\x00\\x00\\x00xq\\x04X\\x06\\x00\\x00\\x00latin1q\\x05\\x86q\\x06Rq\\x07N\\x88tq\\x08X\\x01\\x00\\x00\\x00bq\\tc__builtin__\\nset\\nq\\n]q\\x0bK\\x01a\\x85q\\x0cRq\\ru\\x8a\\t\\x00\\x00\\x00\\x00\\x00\\x00\\x00\\x00@X\\x02\\x00\\x00\\x00\\xc3\\xa9q\\x0eccollections\\nOrderedDict\\nq\\x0f)Rq\\x10X\\x01\\x00\\x00\\x00zq\\x11K\\x00se.',
                                                b'\\x80\\x05\\x95c\\x00\\x00\\x00\\x00\\x00\\x00\\x00]\\x94(}\\x94(\\x8c\\x01a\\x94(K\\x01G@\\x04\\x00\\x00\\x00\\x00\\x00\\x00C\\x01x\\x94N\\x88t\\x94\\x8c\\x01b\\x94\\x8f\\x94(K\\x01\\x90u\\x8a\\t\\x00\\x00\\x00\\x00\\x00\\x00\\x00\\x00@\\x8c\\x02\\xc3\\xa9\\x94\\x8c\\x0bcollections\\x94\\x8c\\x0bOrderedDict\\x94\\x93\\x94)R\\x94\\x8c\\x01z\\x94K\\x00se.']:
                            assert pickle.loads(cpython_written) == o
                        assert pickle.loads(bytearray(b'K\\x05.')) == 5 and pickle.loads(memoryview(b'NK\\x07.')[1:]) == 7
                        """);
    }

    @Test
    void loadFromFile() {
        // Two pickles and trailing bytes share one stream, so each load must stop right after its
        // own STOP and leave 'rest' unread, even when the file reads ahead. Reader logs each call.
        // The 10 in its log shows the 10-byte value taken in one read. The protocol 0 stream has
        // four newline-ended arguments (I1, S"x", p0, g0), hence four readline calls. An object
        // lacking read and readline fails with TypeError.
        check("""
                        import tempfile, os
                        f = io.BytesIO()
                        pickle._dump([1, 'a'], f, 0); pickle._dump(b'z' * 300000, f, 4); f.write(b'rest')
                        f.seek(0)
                        assert pickle.load(f) == [1, 'a'] and pickle.load(f) == b'z' * 300000 and f.read() == b'rest'
                        name = tempfile.mktemp()
                        with open(name, 'wb') as w: w.write(f.getvalue())
                        with open(name, 'rb') as r:  # peek reads ahead; load gives back what it did not use
                            assert hasattr(r, 'peek') and pickle.load(r) == [1, 'a'] and len(pickle.load(r)) == 300000 and r.read() == b'rest'
                        os.remove(name)
                        class Reader:  # read and readline only
                            def __init__(self, b): self.f = io.BytesIO(b); self.log = []
                            def read(self, n): self.log.append(n); return self.f.read(n)
                            def readline(self): self.log.append('l'); return self.f.readline()
                        r = Reader(pickle._dumps([b'q' * 10, 7], 3) + b'tail')
                        assert pickle.load(r) == [b'q' * 10, 7] and r.f.read() == b'tail' and 10 in r.log
                        r = Reader(b'((I1\\nS"x"\\np0\\ntg0\\nt.')
                        assert pickle.load(r) == ((1, 'x'), 'x') and r.log.count('l') == 4
                        err(lambda: pickle.load(io.BytesIO()), EOFError, 'Ran out of input')
                        err(lambda: pickle.load(object()), TypeError, "file must have 'read' and 'readline' attributes")
                        """);
    }

    @Test
    void unpickler() {
        // A subclass's find_class and persistent_load replace the built-in ones, and a
        // persistent_load assigned on the instance is used as well. The memo outlives a load, so
        // the second stream, which only fetches index 0, gets the same [1]. memo accepts a dict
        // with int keys or another Unpickler's memo. A subclass whose __init__ skips the base one
        // fails at load, and the error names that subclass.
        check("""
                        u = pickle.Unpickler(io.BytesIO(pickle._dumps([1], 2) + pickle._dumps((2,), 4)))
                        assert u.load() == [1] and u.load() == (2,)
                        class U(pickle.Unpickler):
                            def find_class(self, m, n): return (m, n) if m == 'fake' else super().find_class(m, n)
                            def persistent_load(self, pid): return ['pid', pid]
                        assert U(io.BytesIO(b'cfake\\nthing\\n.')).load() == ('fake', 'thing')
                        assert U(io.BytesIO(b'P12\\n.')).load() == ['pid', '12'] and U(io.BytesIO(b'K\\x05Q.')).load() == ['pid', 5]
                        assert pickle.Unpickler(io.BytesIO()).find_class('os.path', 'join') is __import__('os').path.join
                        u = pickle.Unpickler(io.BytesIO(b'P7\\n.'))
                        u.persistent_load = lambda pid: ('attr', pid)
                        assert u.load() == ('attr', '7') and u.persistent_load('x') == ('attr', 'x')
                        u = pickle.Unpickler(io.BytesIO(b']q\\x00K\\x01a.h\\x00.'), fix_imports=False, encoding='latin1', errors='strict', buffers=None)
                        assert u.load() == [1] and u.memo.copy() == {0: [1]} and u.load() == [1]
                        u2 = pickle.Unpickler(io.BytesIO(b'h\\x00h\\x03\\x86.'))
                        u2.memo = {3: 'three', 0: 'zero'}
                        assert u2.load() == ('zero', 'three')
                        u2 = pickle.Unpickler(io.BytesIO(b'h\\x00.'))
                        u2.memo = u.memo
                        assert u2.load() == [1]
                        err(lambda: setattr(u2, 'memo', {'a': 1}), TypeError, 'memo key must be integers')
                        class NoInit(pickle.Unpickler):
                            def __init__(self): pass
                        err(lambda: NoInit().load(), UE, 'Unpickler.__init__() was not called by NoInit.__init__()')
                        """);
    }

    @Test
    void memoProxy() {
        // memo yields an UnpicklerMemoProxy. copy returns a plain dict, here holding 0 and 1 from
        // the two MEMOIZE steps. __reduce__ rebuilds it as a dict, and clear empties the
        // unpickler's own memo.
        check("""
                        u = pickle.Unpickler(io.BytesIO(b'\\x80\\x04\\x8c\\x01a\\x94\\x8c\\x01b\\x94\\x86.'))
                        assert u.load() == ('a', 'b')
                        m = u.memo
                        assert type(m).__name__ == 'UnpicklerMemoProxy' and m.copy() == {0: 'a', 1: 'b'}
                        assert m.__reduce__() == (dict, ({0: 'a', 1: 'b'},))
                        m.clear()
                        assert u.memo.copy() == {}
                        """);
    }

    @Test
    void textAndBinaryValues() {
        check("""
                        cases = {b'I00\\n.': False, b'I01\\n.': True, b'I010\\n.': 8, b'I-5\\n.': -5, b'I99999999999999999999\\n.': 99999999999999999999,
                                 b'L123L\\n.': 123, b'L-7\\n.': -7, b'F-1e300\\n.': -1e300, b'Finf\\n.': float('inf'), b"S'a\\\\x41\\\\n'\\n.": 'aA\\n',
                                 b'S"q"\\n.': 'q', b'V\\\\u00e9\\\\u1234x\\n.': 'é\\u1234x', b'J\\xff\\xff\\xff\\xff.': -1, b'M\\xff\\xff.': 65535,
                                 b'\\x8a\\x02\\xff\\x7f.': 32767, b'\\x8a\\x01\\xff.': -1, b'\\x8a\\x00.': 0, b'\\x8b\\x01\\x00\\x00\\x00\\x80.': -128,
                                 b'G?\\xf8\\x00\\x00\\x00\\x00\\x00\\x00.': 1.5, b'C\\x02ab.': b'ab', b'B\\x01\\x00\\x00\\x00a.': b'a',
                                 b'\\x8e\\x01\\x00\\x00\\x00\\x00\\x00\\x00\\x00a.': b'a', b'\\x8c\\x03\\xed\\xa0\\x80.': '\\ud800',
                                 b'X\\x02\\x00\\x00\\x00\\xc3\\xa9.': 'é', b'\\x8d\\x01\\x00\\x00\\x00\\x00\\x00\\x00\\x00z.': 'z',
                                 b'\\x88\\x89N\\x87.': (True, False, None), b'N(0\\x85.': (None,), b'Np1\\n0g1\\n.': None, b'\\x95\\x03\\x00\\x00\\x00\\x00\\x00\\x00\\x00K\\x01.': 1}
                        for data, value in cases.items():
                            got = pickle.loads(data)
                            assert got == value and type(got) is type(value), (data, got)
                        b = pickle.loads(b'\\x96\\x02\\x00\\x00\\x00\\x00\\x00\\x00\\x00ab.')
                        assert type(b) is bytearray and b == b'ab'
                        for kw, value in [({}, 'ab'), ({'encoding': 'bytes'}, b'\\xe9'), ({'encoding': 'latin1'}, 'é'), ({'errors': 'replace'}, '\\ufffd')]:
                            for data in [b"S'\\\\xe9'\\n.", b'U\\x01\\xe9.', b'T\\x01\\x00\\x00\\x00\\xe9.'] if kw else [b'U\\x02ab.']:
                                assert pickle.loads(data, **kw) == value, (kw, data)
                        """);
    }

    @Test
    void containersAndMemo() {
        // A list and a dict that contain themselves must come back holding the very same object,
        // in every protocol. L has only append, also bound as add, so APPENDS and ADDITEMS must
        // fall back to one call per item. For S, whose update is None, ADDITEMS must still fill
        // the set. The second fixed stream mixes stack, mark and memo opcodes and must leave
        // (None, None).
        check("""
                        rec = [1]; rec.append(rec)
                        d = {}; d['self'] = d
                        for p in range(6):
                            r = pickle.loads(pickle._dumps([rec, d, {1, 2}, frozenset({3}), (4, 5, 6, 7)], p))
                            assert r[0][1] is r[0] and r[1]['self'] is r[1] and r[2:] == [{1, 2}, frozenset({3}), (4, 5, 6, 7)]
                        assert pickle.loads(b'((K\\x01K\\x02l(K\\x03t]\\x94(K\\x04K\\x05e}(K\\x01K\\x02u}K\\x03K\\x04s\\x8f(K\\x06\\x90(K\\x07\\x91(dt.') == \\
                            ([1, 2], (3,), [4, 5], {1: 2}, {3: 4}, {6}, frozenset({7}), {})
                        assert pickle.loads(b'(N(N2\\x940\\x94h\\x00h\\x01\\x86\\x94j\\x02\\x00\\x00\\x00r\\x05\\x00\\x00\\x001h\\x05.') == (None, None)
                        class L:  # APPENDS and ADDITEMS through append/add when there is no extend/update
                            def __init__(self): self.items = []
                            def append(self, x): self.items.append(x)
                            add = append
                        assert pickle.loads(b'c__main__\\nL\\n)R(K\\x01K\\x02e(K\\x03\\x90.').items == [1, 2, 3]
                        S = type('S', (set,), {'update': None})  # ADDITEMS adds to a set directly, as C does
                        assert pickle.loads(b'c__main__\\nS\\n)\\x81(K\\x01\\x90.') == {1}
                        """);
    }

    @Test
    void globalsAndObjects() {
        // KwNew is included only when p >= 2 makes the list factor 1 instead of 0. With
        // fix_imports on, as by default, __builtin__.xrange and UserDict.UserDict map to range and
        // collections.UserDict. Turning it off or a protocol 3 header leaves __builtin__ to fail
        // on import. Code 240 fits the one-byte EXT form and 70000 needs the four-byte one. The
        // finally clears both codes so later snippets see the registry unchanged. Persistent ids
        // from a pure-Python pickler reach persistent_load in protocols 0 and 2.
        check("""
                        for p in range(6):
                            objs = [P([P(1)]), collections.deque([1]), len, collections.OrderedDict.fromkeys] + [KwNew(4, k=7)] * (p >= 2)
                            assert pickle.loads(pickle._dumps(objs, p)) == objs, p
                        s = Slots(); s.x = 1; s.y = 2
                        t = pickle.loads(pickle._dumps(s, 2))
                        assert (t.x, t.y) == (1, 2) and pickle.loads(pickle._dumps(KwNew(4, k=7), 4)).k == 7
                        o = pickle.loads(b'c__main__\\nSt\\n)\\x81K\\x03b.')
                        assert o.v == 6
                        o = pickle.loads(b'c__main__\\nP\\n)\\x81}X\\x01\\x00\\x00\\x00aK\\x01s}X\\x01\\x00\\x00\\x00bK\\x02s\\x86b.')
                        assert o.a == 1 and o.b == 2
                        assert pickle.loads(b'(c__main__\\nP\\nK\\x05o.') == P(5) and pickle.loads(b'(K\\x06i__main__\\nP\\n.') == P(6)
                        assert type(pickle.loads(b'(ibuiltins\\nobject\\n.')) is object
                        assert pickle.loads(b'c__builtin__\\nxrange\\n.') is range and pickle.loads(b'\\x80\\x02cUserDict\\nUserDict\\n.') is collections.UserDict
                        err(lambda: pickle.loads(b'c__builtin__\\nxrange\\n.', fix_imports=False), ModuleNotFoundError, "No module named '__builtin__'")
                        err(lambda: pickle.loads(b'\\x80\\x03c__builtin__\\nxrange\\n.'), ModuleNotFoundError, "No module named '__builtin__'")
                        assert pickle.loads(b'cbuiltins\\nint\\n(S\\'12\\'\\ntR.') == 12
                        copyreg.add_extension('collections', 'OrderedDict', 240); copyreg.add_extension('collections', 'deque', 70000)
                        try:
                            for p in (2, 4):
                                objs = [collections.OrderedDict, collections.deque, collections.OrderedDict]
                                assert pickle.loads(pickle._dumps(objs, p)) == objs
                            assert pickle.loads(b'\\x84\\x70\\x11\\x01\\x00.') is collections.deque
                        finally:
                            copyreg.remove_extension('collections', 'OrderedDict', 240); copyreg.remove_extension('collections', 'deque', 70000)
                        class Pers(pickle._Pickler):
                            def persistent_id(self, obj): return 'id' + str(obj) if isinstance(obj, int) else None
                        class UP(pickle.Unpickler):
                            def persistent_load(self, pid): return pid
                        for p in (0, 2):
                            f = io.BytesIO(); Pers(f, p).dump([1, 'x']); f.seek(0)
                            assert UP(f).load() == ['id1', 'x']
                        """);
    }

    @Test
    void outOfBandBuffers() {
        // buffer_callback makes protocol 5 write both PickleBuffers out of band. loads, load and
        // Unpickler.load must each take them from an iterator or a list. The first buffer is
        // marked read-only and comes back read-only, so a fresh bytearray in its place becomes a
        // read-only memoryview, while the second stays a bytearray. A missing buffers argument,
        // None or too few buffers all fail. Without a callback the bytearray is written in band
        // and comes back equal.
        check("""
                        bufs = []
                        data = pickle._dumps([pickle.PickleBuffer(b'ro'), pickle.PickleBuffer(bytearray(b'rw'))], 5, buffer_callback=bufs.append)
                        for load in [lambda **kw: pickle.loads(data, **kw), lambda **kw: pickle.load(io.BytesIO(data), **kw),
                                     lambda **kw: pickle.Unpickler(io.BytesIO(data), **kw).load()]:
                            res = load(buffers=iter(bufs))
                            assert res[1] is bufs[1] and memoryview(res[0]).readonly
                            res = load(buffers=[bytearray(b'x'), bytearray(b'y')])
                            assert type(res[0]) is memoryview and res[0].readonly and res[0] == b'x' and type(res[1]) is bytearray
                            err(load, UE, 'pickle stream refers to out-of-band data but no *buffers* argument was given')
                            err(lambda: load(buffers=None), UE, 'pickle stream refers to out-of-band data but no *buffers* argument was given')
                            err(lambda: load(buffers=bufs[:1]), UE, 'not enough out-of-band buffers')
                        assert pickle.loads(pickle._dumps(pickle.PickleBuffer(bytearray(b'ba')), 5)) == bytearray(b'ba')
                        """);
    }

    @Test
    void errors() {
        // lerr returns True, so two checks joined by 'and' both run. A stream cut inside an
        // argument is an UnpicklingError, while empty input or one ending after a MARK is an
        // EOFError. A bad load key shows as the character when printable and as hex otherwise.
        // EXT1 with code 0 fails before any registry lookup, and the finally removes the bad
        // registry entry again. A frame length of 2**63 - 1 and a BINUNICODE8 length of 2**63 must
        // both fail as overflows before any read.
        check("""
                        lerr(b'', EOFError, 'Ran out of input') and lerr(b'(', EOFError, 'Ran out of input')
                        for data in [b'K', b'I1', b'T\\xff\\xff\\xff\\xff', b'\\x95\\x10\\x00\\x00\\x00\\x00\\x00\\x00\\x00N.', b'X\\x05\\x00\\x00\\x00ab']:
                            lerr(data, UE, 'pickle data was truncated')
                        lerr(b'A', UE, "invalid load key, 'A'.") and lerr(b'\\xff', UE, "invalid load key, '0xFF'.")
                        for data in [b'0', b'a', b']s.', b'N\\x94\\x94\\x86\\x86.', b'Nb.', b'\\x85.']:
                            lerr(data, UE, 'unpickling stack underflow')
                        lerr(b'(\\x94.', UE, 'unexpected MARK found') and lerr(b'N(\\x85.', UE, 'unexpected MARK found')
                        lerr(b't', UE, 'could not find MARK') and lerr(b'N1', UE, 'could not find MARK')
                        lerr(b'h\\x05.', UE, 'Memo value not found at index 5') and lerr(b'g7\\n.', UE, 'Memo value not found at index 7')
                        lerr(b'\\x82\\x00.', UE, 'EXT specifies code <= 0') and lerr(b'\\x83\\x05\\x00.', ValueError, 'unregistered extension code 5')
                        copyreg._inverted_registry[9] = ('a',)
                        try:
                            lerr(b'\\x82\\x09.', ValueError, "_inverted_registry[9] isn't a 2-tuple of strings")
                        finally:
                            del copyreg._inverted_registry[9]
                        msg = 'A load persistent id instruction was encountered,\\nbut no persistent_load function was specified'
                        lerr(b'P1\\n.', UE, msg) and lerr(b'NQ.', UE, msg)
                        lerr(b'(K\\x01d.', UE, 'odd number of items for DICT') and lerr(b'}(K\\x01u.', UE, 'odd number of items for SETITEMS')
                        lerr(b'S12\\n.', UE, 'the STRING opcode argument must be quoted') and lerr(b'Np-1\\n.', ValueError, 'negative PUT argument')
                        lerr(b'\\x80\\x06.', ValueError, 'unsupported pickle protocol: 6') and lerr(b'K\\x01K\\x02\\x93.', UE, 'STACK_GLOBAL requires str')
                        lerr(b'K\\x01)\\x81.', UE, "NEWOBJ class argument isn't a type object") and lerr(b'c__main__\\nP\\nK\\x01\\x81.', UE, 'NEWOBJ expected an arg tuple.')
                        lerr(b'K\\x01)}\\x92.', UE, 'NEWOBJ_EX class argument must be a type, not int')
                        lerr(b'c__main__\\nP\\n)K\\x01\\x92.', UE, 'NEWOBJ_EX kwargs argument must be a dict, not int')
                        lerr(b'c__main__\\nP\\n)\\x81K\\x01b.', UE, 'state is not a dictionary') and lerr(b'c__main__\\nP\\n)\\x81NK\\x01\\x86b.', UE, 'slot state is not a dictionary')
                        lerr(b'L01\\n.', ValueError, "invalid literal for int() with base 0: b'01'") and lerr(b'Np0x1\\n.', ValueError, "invalid literal for int() with base 10: b'0x1'")
                        lerr(b'N\\x95\\xff\\xff\\xff\\xff\\xff\\xff\\xff\\x7f.', UE, 'read would overflow (invalid bytecode)') and lerr(b'cbuiltins\\nint\\nNR.', TypeError, 'argument list must be a tuple')
                        lerr(b'N\\x8d\\x00\\x00\\x00\\x00\\x00\\x00\\x00\\x80.', OverflowError, "BINUNICODE exceeds system's maximum size of 9223372036854775807 bytes")
                        """);
    }
}
