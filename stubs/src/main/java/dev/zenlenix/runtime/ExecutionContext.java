/* Stand-in for ZenleNix's execution context: what a running line knows, its player (null when none). */
package dev.zenlenix.runtime;

import java.util.UUID;

public final class ExecutionContext {

    public final UUID playerId;

    public ExecutionContext(UUID playerId) {
        this.playerId = playerId;
    }
}
