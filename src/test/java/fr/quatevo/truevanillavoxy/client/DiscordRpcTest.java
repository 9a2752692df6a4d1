/*
 * Checks the two frames the mod writes to the local Discord IPC socket when it is loaded. The
 * first is the handshake with the client id. The second is a SET_ACTIVITY whose details come from
 * the player counts in the GameServer's status answer, with a start time and fixed assets and
 * buttons.
 */
package fr.quatevo.truevanillavoxy.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import discord.DiscordIpcServer;
import gameserver.GameServer;
import host.Host;

import org.junit.jupiter.api.Test;

/** Discord and play.server.example (the hosts file points it here) both answer. */
class DiscordRpcTest {

    @Test
    void activityShowsTheServersPlayerCount() throws Exception {
        GameServer server = new GameServer();
        server.playersOnline = 7;
        server.maxPlayers = 50;
        // The status listener must answer before loadMod, or the details could not read 7/50.
        server.listenForStatus();
        DiscordIpcServer discord = DiscordIpcServer.start();
        // The start timestamp is in milliseconds and must fall between this moment and the
        // assertion, so it is taken while the mod loads.
        long before = System.currentTimeMillis();
        Host.loadMod();

        List<DiscordIpcServer.Frame> frames = discord.await(2);
        assertEquals(0, frames.get(0).opcode());
        assertEquals("YOUR_DISCORD_CLIENT_ID", frames.get(0).json().get("client_id").getAsString());
        assertEquals(1, frames.get(1).opcode());
        assertEquals("SET_ACTIVITY", frames.get(1).json().get("cmd").getAsString());
        JsonObject activity = frames.get(1).json().getAsJsonObject("args").getAsJsonObject("activity");
        assertEquals("7/50 Joueurs en ligne", activity.get("details").getAsString());
        long start = activity.getAsJsonObject("timestamps").get("start").getAsLong();
        assertTrue(start >= before && start <= System.currentTimeMillis());
        assertEquals(JsonParser.parseString("{\"large_image\":\"https://img.example/logo.png\","
                + "\"large_text\":\"play.server.example\",\"large_url\":\"https://www.server.example/\"}"), activity.get("assets"));
        assertEquals(JsonParser.parseString("[{\"label\":\"Rejoindre !\",\"url\":\"https://www.server.example/\"}]"),
                activity.get("buttons"));
    }
}
