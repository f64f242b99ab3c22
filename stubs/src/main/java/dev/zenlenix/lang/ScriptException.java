/* Stand-in for ZenleNix's script error: a line that cannot be parsed or run; its message is shown. */
package dev.zenlenix.lang;

public class ScriptException extends RuntimeException {

    public ScriptException(String message) {
        super(message);
    }
}
