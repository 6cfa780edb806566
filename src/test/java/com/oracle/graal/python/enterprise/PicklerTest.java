/*
 * Checks that the Java _pickle, installed as pickle.Pickler and pickle.dumps, writes exactly the
 * bytes of pure-Python pickle._dumps for every protocol from 0 to 5. It also checks that it raises
 * the same exception types and messages. The setup defines same(), which compares both picklers
 * across all six protocols, and class A with nested B as targets reached by qualified name. Each
 * test then covers one area: atoms and containers, globals, reduce handling, memo and fast mode,
 * persistent IDs, dispatch tables, file writing and PickleBuffer errors.
 */
package com.oracle.graal.python.enterprise;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Pickling through the Java _pickle; the expected bytes are those of the host's pure-Python
 * pickler, pickle._dumps.
 */
public class PicklerTest extends PythonContextTest {
    @BeforeAll
    static void setUp() {
        // same() reports the failing protocol and the Java bytes in its assertion message. A's
        // instance list gives A() a state dict to pickle.
        open("""
                        import pickle, _pickle, io, copyreg, collections, datetime, decimal
                        def same(obj, **kw):
                            for p in range(6):
                                a = pickle.dumps(obj, p, **kw)
                                assert a == pickle._dumps(obj, p, **kw), (p, a)
                        class A:
                            def __init__(self): self.x = [1]
                            class B:
                                pass
                        """, "assert pickle.Pickler is _pickle.Pickler and pickle.dumps is _pickle.dumps");
    }

    @Test
    void dumps() {
        // The mixed list is also loaded back with the pure-Python loader, so the output must both
        // match and decode. The self-referential list must keep its identity: r[1] is r. A
        // protocol of None means the default, 4, and -1 means the highest, 5. A lambda cannot be
        // found by name, so dumps fails with the attribute-lookup message.
        check("""
                        x = [None, True, 2**70, -3, 1.5, 'é', b'\\x00', bytearray(b'ab'), (1,), {'a': {1, 2}}, frozenset(),
                             collections.OrderedDict(a=1), datetime.date(2020, 1, 2), 'a'*300, list(range(2000))]
                        for p in range(6):
                            assert pickle.dumps(x, p) == pickle._dumps(x, p) and pickle._loads(pickle.dumps(x, p)) == x
                        l = [1]
                        l.append(l)
                        same(l)
                        r = pickle._loads(pickle.dumps(l))
                        assert r[1] is r
                        assert pickle.dumps(None) == b'\\x80\\x04N.' and pickle.dumps(1, None) == b'\\x80\\x04K\\x01.'
                        assert pickle.dumps(1, protocol=-1) == b'\\x80\\x05K\\x01.'
                        f = lambda: 0
                        err(lambda: pickle.dumps(f), pickle.PicklingError, "Can't pickle function: attribute lookup <lambda> on __main__ failed")
                        """);
    }

    @Test
    void dump() {
        // W records each write call separately. A 70000-element list at protocol 4 must reach it
        // in more than one write, yet the joined parts must equal _dumps. With fix_imports=False
        // at protocol 2, the builtins module name is written unchanged. An object without write is
        // rejected with TypeError.
        check("""
                        class W:
                            def __init__(self): self.parts = []
                            def write(self, b): self.parts.append(bytes(b))
                        big = list(range(70000))
                        w = W()
                        pickle.dump(big, w, 4)
                        assert b''.join(w.parts) == pickle._dumps(big, 4) and len(w.parts) > 1
                        f = io.BytesIO()
                        pickle.dump(range, f, protocol=2, fix_imports=False)
                        assert f.getvalue() == b'\\x80\\x02cbuiltins\\nrange\\nq\\x00.'
                        err(lambda: pickle.dump(1, object()), TypeError, "file must have a 'write' attribute")
                        """);
    }

    @Test
    void picklerDumpAndClearMemo() {
        // One Pickler keeps its memo across dump calls, so the second 's' is written as a memo
        // reference. After clear_memo the string is written again with index 0. A subclass that
        // skips Pickler.__init__ fails on dump, but bin still reads 0. Protocol 6 and
        // buffer_callback below protocol 5 are rejected in the constructor.
        check("""
                        f = io.BytesIO()
                        p = pickle.Pickler(f, 2)
                        p.dump('s')
                        p.dump('s')
                        assert f.getvalue() == b'\\x80\\x02X\\x01\\x00\\x00\\x00sq\\x00.\\x80\\x02h\\x00.'
                        p.clear_memo()
                        p.dump('s')
                        assert f.getvalue().endswith(b'.\\x80\\x02X\\x01\\x00\\x00\\x00sq\\x00.')
                        class NoInit(pickle.Pickler):
                            def __init__(self): pass
                        err(lambda: NoInit().dump(1), pickle.PicklingError, 'Pickler.__init__() was not called by NoInit.__init__()')
                        assert NoInit().bin == 0
                        err(lambda: pickle.Pickler(f, 6), ValueError, 'pickle protocol must be <= 5')
                        err(lambda: pickle.Pickler(f, 4, buffer_callback=print), ValueError, 'buffer_callback needs protocol >= 5')
                        """);
    }

    @Test
    void persistentId() {
        // The subclass's persistent_id must yield the same bytes as the pure-Python _Pickler using
        // the same method, for every protocol. At protocol 0, a non-ASCII persistent ID is
        // rejected.
        check("""
                        class P(pickle.Pickler):
                            def persistent_id(self, obj):
                                return 'id%d' % obj if obj == 7 else None
                        class Q(pickle._Pickler):
                            persistent_id = P.persistent_id
                        for proto in range(6):
                            f, g = io.BytesIO(), io.BytesIO()
                            P(f, proto).dump([1, 7, 'a'])
                            Q(g, proto).dump([1, 7, 'a'])
                            assert f.getvalue() == g.getvalue(), proto
                        p = pickle.Pickler(io.BytesIO(), 0)
                        p.persistent_id = lambda o: 'é'
                        err(lambda: p.dump(1), pickle.PicklingError, 'persistent IDs in protocol 0 must be ASCII strings')
                        """);
    }

    @Test
    void dispatchTableAndReducerOverride() {
        // The instance dispatch_table reduces 1+2j to int(2.0), which loads as 2. The class-level
        // table in D gives int(1.0), which loads as 1. reducer_override replaces only 42;
        // returning NotImplemented leaves 1 to normal pickling. The three pickles are read back in
        // order from one stream.
        check("""
                        f = io.BytesIO()
                        p = pickle.Pickler(f, 2)
                        p.dispatch_table = {complex: lambda c: (int, (c.imag,))}
                        p.dump(1+2j)
                        class D(pickle.Pickler):
                            dispatch_table = {complex: lambda c: (int, (c.real,))}
                        D(f, 2).dump(1+2j)
                        class R(pickle.Pickler):
                            def reducer_override(self, obj):
                                return (int, (5,)) if obj == 42 else NotImplemented
                        R(f).dump([42, 1])
                        f.seek(0)
                        assert (pickle._load(f), pickle._load(f), pickle._load(f)) == (2, 1, [5, 1])
                        """);
    }

    @Test
    void fastAndBin() {
        // Protocol 1 starts with bin 1; setting bin to 0 switches to text opcodes. With fast set,
        // the memo is not used, so the shared tuple is written twice. In fast mode a cyclic list
        // raises ValueError, and only the message prefix is compared.
        check("""
                        f = io.BytesIO()
                        p = pickle.Pickler(f, 1)
                        assert p.bin == 1 and p.fast == 0
                        p.bin = 0
                        p.fast = 1
                        t = ('a',)
                        p.dump([t, t])
                        assert f.getvalue() == b'(l(Va\\nta(Va\\nta.'
                        l = []
                        l.append(l)
                        try:
                            p.dump(l)
                            assert False
                        except ValueError as e:
                            assert str(e).startswith("fast mode: can't pickle cyclic objects including object type list at "), str(e)
                        """);
    }

    @Test
    void memoProxy() {
        // The memo proxy maps id(obj) to (index, obj) and reduces to a dict. Assigning the proxy
        // to q copies its entries, since clearing m afterwards leaves q's memo non-empty.
        // Assigning a dict with index 3 makes dump of s emit a reference to 3. Any other type is
        // rejected with TypeError.
        check("""
                        p = pickle.Pickler(io.BytesIO(), 2)
                        s = 'shared'
                        p.dump(s)
                        m = p.memo
                        assert type(m) is _pickle.PicklerMemoProxy and m.copy() == {id(s): (0, s)} and m.__reduce__() == (dict, ({id(s): (0, s)},))
                        f = io.BytesIO()
                        q = pickle.Pickler(f, 2)
                        q.memo = m
                        assert q.memo.copy() == m.copy()
                        q.memo = {id(s): (3, s)}
                        q.dump(s)
                        assert f.getvalue() == b'\\x80\\x02h\\x03.'
                        m.clear()
                        assert p.memo.copy() == {} and q.memo.copy() != {}
                        err(lambda: setattr(q, 'memo', 5), TypeError, "'memo' attribute must be a PicklerMemoProxy object or dict, not int")
                        """);
    }

    @Test
    void atomsAndContainers() {
        // Integers straddle the 1-byte, 2-byte, 4-byte and long encodings. The strings include
        // characters escaped in protocol 0 and a non-BMP one, and lengths 256 and 70000 cross the
        // short and long length forms. Tuples of 3 and 4 items cross the small-tuple opcodes.
        // Sizes of 1001 exceed the pure pickler's batch size of 1000. rt, rt4 and d recurse
        // through a tuple and a dict.
        check("""
                        rt = ([],)
                        rt[0].append(rt)
                        rt4 = ([], 1, 2, 3)
                        rt4[0].append(rt4)
                        d = {}
                        d[1] = d
                        t = (1,)
                        for v in [0, 255, 256, 65535, 65536, -1, 2**31 - 1, 2**31, -2**31 - 1, 2**64, -2**63, 2**2100, True, False,
                                  0.1, float('inf'), -0.0, '', '\\\\\\n\\r\\x00\\x1a', 'é€𝄞', 'x' * 256, 'y' * 70000, b'', b'z' * 256,
                                  b'w' * 70000, bytearray(), bytearray(b'v' * 70000), (), (1, 2, 3), (1, 2, 3, 4), [t, t, 'k', 'k'],
                                  set(), frozenset({2}), set(range(1001)), frozenset(range(1001)), {i: i for i in range(1001)},
                                  list(range(1001)), [list(range(i)) for i in range(12)], rt, rt4, d]:
                            same(v)
                        """);
    }

    @Test
    void globals() {
        // The values cover builtins, a nested class and a method reached by qualified name,
        // singleton types and method descriptors, each also checked with fix_imports=False.
        // Extension code 240 fits one byte and 70000 needs four. The finally block empties the
        // copyreg registry so later tests see no extensions. A local function and a class whose
        // name was rebound to another class both fail to pickle by reference.
        check("""
                        for v in [len, A, A.B, A.__init__, range, collections.OrderedDict, type(None), type(...), type(NotImplemented),
                                  NotImplemented, ..., str.upper, io.BytesIO, type]:
                            same(v)
                            same(v, fix_imports=False)
                        copyreg.add_extension('collections', 'OrderedDict', 240)
                        copyreg.add_extension('collections', 'deque', 70000)
                        try:
                            same([collections.OrderedDict, collections.deque])
                            copyreg._extension_registry[('builtins', 'len')] = 'x'
                            err(lambda: pickle.dumps(len, 2), pickle.PicklingError, "Can't pickle builtin_function_or_method: extension code str isn't an integer")
                            copyreg._extension_registry[('builtins', 'len')] = 0
                            err(lambda: pickle.dumps(len, 2), pickle.PicklingError, "Can't pickle builtin_function_or_method: extension code 0 is out of range")
                        finally:
                            copyreg._extension_registry.clear()
                        def outer():
                            def inner(): pass
                            return inner
                        err(lambda: pickle.dumps(outer()), AttributeError, "Can't pickle local object outer.<locals>.inner")
                        class Q: pass
                        q = Q
                        class Q: pass
                        err(lambda: pickle.dumps(q), pickle.PicklingError, "Can't pickle type: it's not the same object as __main__.Q")
                        """);
    }

    @Test
    void reduce() {
        // N passes keyword arguments to __new__ through __getnewargs_ex__. R returns list-item and
        // dict-item iterators, so it needs append and __setitem__. T supplies a state setter as
        // the sixth element. The remaining entries are standard-library types with their own
        // reduce methods.
        check("""
                        class N:
                            def __getnewargs_ex__(self): return ((1,), {'k': 2})
                            def __new__(cls, *a, **k): return object.__new__(cls)
                        class G:
                            def __getstate__(self): return {'g': 1}
                        class S(list): pass
                        class R:
                            def __reduce__(self): return (R, (), {'s': 1}, iter([1]), iter([(3, 4)]))
                            def append(self, x): pass
                            def __setitem__(self, k, v): pass
                        def setter(o, s): pass
                        class T:
                            def __reduce__(self): return (T, (), {'z': 1}, None, None, setter)
                        for v in [A(), N(), G(), S([1]), R(), T(), decimal.Decimal('1.5'), 1+2j, range(5), datetime.timedelta(1),
                                  collections.deque([1]), collections.defaultdict(list, a=[1]), collections.Counter('ab')]:
                            same(v)
                        """);
    }

    @Test
    void badReduceResults() {
        // Each __reduce__ value breaks one rule and is paired with its expected message. The cases
        // are a non-tuple, a wrong length, a non-callable, non-tuple args, lists where iterators
        // are required, and a non-function state setter. __newobj__ is given int for an X instance
        // or a non-type, and __newobj_ex__ is given a 2-tuple or a non-class.
        check("""
                        import copyreg
                        def mk(rv):
                            class X:
                                def __reduce__(self): return rv
                            return X()
                        def bad(rv, msg): return err(lambda: pickle.dumps(mk(rv)), pickle.PicklingError, msg)
                        bad(42, '__reduce__ result should be a string or tuple not a int')
                        bad((1,), 'tuple returned by __reduce__ must contain 2 through 6 elements')
                        bad((1, ()), 'first item of the tuple returned by __reduce__ must be callable')
                        bad((int, 1), 'second item of the tuple returned by __reduce__ must be a tuple')
                        bad((int, (), None, [1]), 'fourth element of the tuple returned by __reduce__ must be an iterator, not list')
                        bad((int, (), None, None, [1]), 'fifth element of the tuple returned by __reduce__ must be an iterator, not list')
                        bad((int, (), None, None, None, 1), 'sixth element of the tuple returned by __reduce__ must be a function, not int')
                        bad((copyreg.__newobj__, (int,)), 'args[0] from __newobj__ args has the wrong class')
                        bad((copyreg.__newobj__, (1,)), 'args[0] from __newobj__ args is not a type')
                        bad((copyreg.__newobj_ex__, (int, ())), 'length of the NEWOBJ_EX argument tuple must be exactly 3, not 2')
                        bad((copyreg.__newobj_ex__, (1, (), {})), 'first item from NEWOBJ_EX argument tuple must be a class, not int')
                        """);
    }
}
