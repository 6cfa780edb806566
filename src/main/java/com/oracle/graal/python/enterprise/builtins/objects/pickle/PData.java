/*
 * Implements the unpickler's value stack as a growable Object array with a size counter and a
 * fence below which pops are refused. The push, pop and bulk-pop-to-tuple or list operations are
 * Truffle nodes that read and write the private fields directly, while the plain accessors let the
 * unpickler move the fence, toggle markSet and truncate the stack. Every slot that is popped or
 * truncated is nulled, so the array holds no references above size. Underflow errors take their
 * message from markSet.
 */
package com.oracle.graal.python.enterprise.builtins.objects.pickle;

import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.PDATA_UNEXPECTED_MARK_FOUND;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.PDATA_UNPICKLING_STACK_UNDERFLOW;

import java.util.Arrays;

import com.oracle.graal.python.builtins.PythonBuiltinClassType;
import com.oracle.graal.python.builtins.objects.list.PList;
import com.oracle.graal.python.builtins.objects.tuple.PTuple;
import com.oracle.graal.python.nodes.PNodeWithContext;
import com.oracle.graal.python.nodes.PRaiseNode;
import com.oracle.graal.python.runtime.exception.PException;
import com.oracle.graal.python.runtime.object.PythonObjectFactory;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.Bind;
import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.dsl.GenerateInline;
import com.oracle.truffle.api.dsl.GenerateNodeFactory;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.nodes.Node;

/**
 * The unpickling stack. {@code fence} is the stack size at the last MARK: items below it belong to
 * an outer frame and cannot be popped until the mark is popped (then {@code markSet} is false
 * again when no mark is left). The unpickler keeps the marks themselves.
 */
public final class PData {
    private static final int INITIAL_SIZE = 8;
    /**
     * Upper bound on the array length; push raises MemoryError once a full array has reached it,
     * rather than doubling past int range.
     */
    private static final int MAX_SIZE = Integer.MAX_VALUE - 8;

    private Object[] data;
    private int size;
    private boolean markSet;
    private int fence;

    public PData() {
        this.data = new Object[INITIAL_SIZE];
    }

    public int getSize() {
        return size;
    }

    /** Sets the size, dropping items above it (CPython's Pdata_clear to {@code newSize}). */
    public void setSize(int newSize) {
        // Only shrinks; Arrays.fill nulls the dropped slots so that no references stay above size.
        assert newSize <= size;
        Arrays.fill(data, newSize, size, null);
        size = newSize;
    }

    public Object get(int idx) {
        // Does not check against size or fence; callers keep idx below size.
        return data[idx];
    }

    public void set(int idx, Object value) {
        data[idx] = value;
    }

    /** The topmost item, without popping it; callers check {@code size > fence} first. */
    public Object top() {
        return data[size - 1];
    }

    public boolean isMarkSet() {
        return markSet;
    }

    public void setMarkSet(boolean markSet) {
        this.markSet = markSet;
    }

    public int getFence() {
        return fence;
    }

    public void setFence(int fence) {
        this.fence = fence;
    }

    /** Copies the items from {@code start} to the top into a new array. */
    public Object[] copyFrom(int start) {
        return Arrays.copyOfRange(data, start, size);
    }

    static PException raiseUnderflow(Node inliningTarget, PRaiseNode.Lazy raiseNode, PData data) {
        // With a mark set, reaching the fence means the opcode wanted an item from below the MARK,
        // so the message reports an unexpected mark instead of a plain underflow.
        throw raiseNode.get(inliningTarget).raise(PythonBuiltinClassType.UnpicklingError, data.markSet ? PDATA_UNEXPECTED_MARK_FOUND : PDATA_UNPICKLING_STACK_UNDERFLOW);
    }

    public abstract static class PDataBaseNode extends PNodeWithContext {
    }

    @GenerateNodeFactory
    @GenerateInline(false)
    public abstract static class PDataPopNode extends PDataBaseNode {
        public abstract Object execute(PData data);

        @Specialization
        Object pop(PData data,
                        @Bind("this") Node inliningTarget,
                        @Cached PRaiseNode.Lazy raiseNode) {
            // Pops are refused at or below the fence, not just on an empty stack; with fence 0 and
            // size 0 this is the ordinary empty-stack case.
            if (data.size <= data.fence) {
                throw raiseUnderflow(inliningTarget, raiseNode, data);
            }
            // The pre-decrement makes size the index of the top item, and that slot is then
            // nulled.
            Object item = data.data[--data.size];
            data.data[data.size] = null;
            return item;
        }
    }

    @GenerateNodeFactory
    @GenerateInline(false)
    public abstract static class PDataPushNode extends PDataBaseNode {
        public abstract void execute(PData data, Object value);

        @Specialization
        void push(PData data, Object value,
                        @Bind("this") Node inliningTarget,
                        @Cached PRaiseNode.Lazy raiseNode) {
            // Grows only when the array is full, so most pushes are a single store.
            if (data.size == data.data.length) {
                if (data.size >= MAX_SIZE) {
                    throw raiseNode.get(inliningTarget).raiseMemoryError();
                }
                grow(data);
            }
            data.data[data.size++] = value;
        }

        private static void grow(PData data) {
            CompilerDirectives.transferToInterpreter();
            // Doubling in long arithmetic cannot overflow int; for example, length 8 becomes 16,
            // and near the cap the result is clamped to MAX_SIZE.
            int newLength = (int) Math.min(MAX_SIZE, data.data.length * 2L);
            data.data = Arrays.copyOf(data.data, newLength);
        }
    }

    /** Pops the topmost {@code count} items into a tuple, bottom item first. */
    @GenerateNodeFactory
    @GenerateInline(false)
    public abstract static class PDataPopTupleNode extends PDataBaseNode {
        public abstract PTuple execute(PData data, int count);

        @Specialization
        PTuple popTuple(PData data, int count,
                        @Bind("this") Node inliningTarget,
                        @Cached PythonObjectFactory factory,
                        @Cached PRaiseNode.Lazy raiseNode) {
            // Example: with size 5, fence 2 and count 3, start is 2, items 2 to 4 are copied and
            // the size drops to 2; a count of 4 gives start 1, which is below the fence and
            // raises.
            int start = data.size - count;
            // A negative count would make start exceed size, so it is rejected before copyFrom.
            if (count < 0 || start < data.fence) {
                throw raiseUnderflow(inliningTarget, raiseNode, data);
            }
            Object[] items = data.copyFrom(start);
            data.setSize(start);
            return factory.createTuple(items);
        }
    }

    /** Pops the topmost {@code count} items into a list; the caller has checked the count. */
    @GenerateNodeFactory
    @GenerateInline(false)
    public abstract static class PDataPopListNode extends PDataBaseNode {
        public abstract PList execute(PData data, int count);

        @Specialization
        PList popList(PData data, int count,
                        @Cached PythonObjectFactory factory) {
            // Same arithmetic as the tuple pop: with size 4 and count 4, start is 0 and the stack
            // is emptied.
            int start = data.size - count;
            Object[] items = data.copyFrom(start);
            data.setSize(start);
            return factory.createList(items);
        }
    }
}
