/*
 * Stand-in for ZenleNix's script runner: parses one line (a statement, else an expression) and runs
 * it on the calling thread, printing an expression's value or the script error; characters outside
 * printable ASCII are written as a backslash, u and four hex digits, as the server prints them.
 */
package dev.zenlenix.runtime;

import dev.zenlenix.api.Reader;
import dev.zenlenix.lang.Node.Expression;
import dev.zenlenix.lang.Node.Statement;
import dev.zenlenix.lang.ScriptException;
import dev.zenlenix.lang.Values;

import java.util.UUID;

import static standin.server.Host.escape;

public final class Script {

    private Script() {
    }

    public static void run(String line, UUID player) {
        try {
            Reader reader = new Reader(line);
            if (reader.atEnd()) return;
            Statement statement = reader.statement();
            Expression expression = statement == null ? reader.value() : null;
            if (!reader.atEnd()) throw reader.error("The rest of the line is not understood");
            ExecutionContext context = new ExecutionContext(player);
            if (statement != null) statement.run(context);
            else System.out.println("[ZenleNix] " + escape(Values.text(expression.eval(context))));
        } catch (ScriptException e) {
            System.out.println("[ZenleNix] Script error: " + escape(e.getMessage()));
        } catch (RuntimeException e) {
            // A bug in an addon or here, not in the script: one line on the output, the trace on the error stream.
            System.out.println("[ZenleNix] Internal error: " + e);
            e.printStackTrace();
        }
    }
}
