/* Stand-in for ZenleNix's syntax tree: what a parsed line turns into, an expression or a statement. */
package dev.zenlenix.lang;

import dev.zenlenix.runtime.ExecutionContext;

public interface Node {

    interface Expression {
        Object eval(ExecutionContext context);
    }

    interface Statement {
        void run(ExecutionContext context);
    }
}
