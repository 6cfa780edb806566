/*
 * Runs a Python script file, or a code string given after -c, in a Python polyglot context with
 * all host access allowed. The remaining command-line words become the script's arguments, and a
 * Python exit request becomes the process exit status.
 */
import java.io.File;
import java.util.Arrays;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Source;

/**
 * Does the host's part and no more: runs a Python file, or the code given after {@code -c}, in a
 * polyglot Context for "python". Run it with this module and the host on the module path (README).
 */
public class Launcher {
    public static void main(String[] args) throws Exception {
        if (args.length == 0 || (args[0].equals("-c") && args.length < 2)) {
            System.err.println("usage: Launcher FILE.py [ARGS...] | -c CODE [ARGS...]");
            System.exit(2);
        }
        boolean code = args[0].equals("-c");
        Source source = code ? Source.create("python", args[1]) : Source.newBuilder("python", new File(args[0])).build();
        // For "-c CODE a b" this gives [CODE, a, b], and the first slot is then overwritten, so
        // the script sees ["-c", "a", "b"]; a file run keeps its path first.
        String[] argv = Arrays.copyOfRange(args, code ? 1 : 0, args.length);
        if (code) {
            argv[0] = "-c";
        }
        try (Context context = Context.newBuilder("python").allowAllAccess(true).arguments("python", argv).option("engine.WarnInterpreterOnly", "false").build()) {
            context.eval(source);
        } catch (PolyglotException e) {
            if (!e.isExit()) {
                throw e;
            }
            System.exit(e.getExitStatus());
        }
    }
}
