package fr.quatevo.truevanillavoxy.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import discord.DiscordIpcServer;
import host.Host;

import org.junit.jupiter.api.Test;

/** Discord answers, play.server.example does not: a JVM of its own, as the presence starts once. */
class DiscordRpcFallbackTest {

    @Test
    void withoutStatusTheActivityShowsTheHostName() throws Exception {
        DiscordIpcServer discord = DiscordIpcServer.start();
        Host.loadMod();
        assertEquals("play.server.example", discord.await(2).get(1).json()
                .getAsJsonObject("args").getAsJsonObject("activity").get("details").getAsString());
    }
}
