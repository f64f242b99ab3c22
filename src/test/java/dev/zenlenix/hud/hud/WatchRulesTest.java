/* Which packets ActionBarWatch takes for an action bar: they are told apart by class name and flag. */
package dev.zenlenix.hud.hud;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class WatchRulesTest {

    record ClientboundSetActionBarTextPacket(String text) {}
    record ClientboundSystemChatPacket(String content, boolean overlay) {}
    record ClientboundSetTitleTextPacket(String text) {}

    @Test
    void actionBarPacketKinds() {
        assertTrue(ActionBarWatch.isActionBar(new ClientboundSetActionBarTextPacket("a")));
        assertTrue(ActionBarWatch.isActionBar(new ClientboundSystemChatPacket("a", true)));
        assertFalse(ActionBarWatch.isActionBar(new ClientboundSystemChatPacket("a", false)));
        assertFalse(ActionBarWatch.isActionBar(new ClientboundSetTitleTextPacket("a")));
        assertFalse(ActionBarWatch.isActionBar("a"));
    }
}
