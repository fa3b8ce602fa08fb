package org.main.simpleTrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import standin.StandInPlayer;
import standin.StandInSender;

/**
 * One test for each job of the plug-in.
 */
class SimpleTradeJobsTest extends PluginHarness {

    @Test
    void enablingRegistersTheSixCommandsAndTheListener() {
        // With no argument the first five labels answer with their usage line, while tradetoggle
        // needs none and switches alice's requests off, as the sixth expected text shows.
        for (String label : List.of("trade", "tradeaccept", "tradedeny", "tradecancel", "tradeblock", "tradetoggle")) {
            run(alice, label);
        }
        assertEquals(List.of("Usage: /trade <player>", "Usage: /tradeaccept <player>", "Usage: /tradedeny <player>",
                "Usage: /tradecancel <player>", "Usage: /tradeblock <player>",
                "You disabled all trade requests. Use /tradetoggle again to enable."), alice.texts());
        run(alice, "tradetoggle");
        trade();
        // Slot 0 of the view holds a border pane; the cursor staying empty and the pane staying
        // put show that the click listener is registered and cancels the click, after toggling
        // alice back on so the trade could start.
        alice.click(0);
        assertNull(alice.getCursor());
        assertEquals(Material.CYAN_STAINED_GLASS_PANE, top(alice, 0).getType());
    }

    @Test
    void tradeSendsAClickableRequest() {
        run(alice, "trade bob");
        assertEquals("Sent a trade request to bob (expires in 60 seconds).", last(alice));
        // The request is one component whose children hold the buttons: index 0 carries the accept
        // click and index 2 the deny click.
        Component request = bob.messages().get(0);
        assertEquals("alice sent you a trade request. [ACCEPT] | [DENY]", StandInSender.plain(request));
        assertEquals("/tradedeny alice", request.children().get(2).clickEvent().value());
        String accept = request.children().get(0).clickEvent().value();
        assertEquals("/tradeaccept alice", accept);
        // dispatch takes a line without its slash, so this runs the click value as bob's client
        // would after clicking ACCEPT.
        run(bob, accept.substring(1));
        assertNotNull(bob.getOpenInventory());
    }

    @Test
    void requestExpiresAfter1200Ticks() {
        run(alice, "trade bob");
        // 1199 ticks leave only the sent-request line; the 1200th tick, 60 seconds at 20 ticks a
        // second, brings the expiry to both players.
        server.tick(1199);
        assertEquals(1, alice.texts().size());
        server.tick(1);
        assertEquals("Your trade request to bob has expired.", last(alice));
        assertEquals("Trade request from alice has expired.", last(bob));
    }

    @Test
    void acceptOpensTheTradeViewForBoth() {
        trade();
        assertEquals("Started a trade with bob.", last(alice));
        assertEquals("Started a trade with alice.", last(bob));
        for (StandInPlayer player : List.of(alice, bob)) {
            // Each player sees a 54-slot view, six rows of nine, with their own head in slot 2,
            // the partner's in slot 6 and the three buttons in 48 to 50.
            assertEquals(54, player.getOpenInventory().getTopInventory().getSize());
            assertEquals(Material.PLAYER_HEAD, top(player, 2).getType());
            assertEquals(player.getName(), name(top(player, 2)));
            assertEquals(player == alice ? "bob" : "alice", name(top(player, 6)));
            assertEquals("CANCEL", name(top(player, 48)));
            assertEquals("CHANGE", name(top(player, 49)));
            assertEquals("ACCEPT", name(top(player, 50)));
            // The purple column 13, 22, 31 divides the own grid at 10-12, 19-21, 28-30 from the
            // partner's mirror at 14-16, 23-25, 32-34, and all eighteen start empty.
            for (int slot : new int[] { 13, 22, 31 }) {
                assertEquals(Material.PURPLE_STAINED_GLASS_PANE, top(player, slot).getType());
            }
            for (int slot : new int[] { 10, 11, 12, 19, 20, 21, 28, 29, 30, 14, 15, 16, 23, 24, 25, 32, 33, 34 }) {
                assertNull(top(player, slot));
            }
        }
    }

    @Test
    void denyEndsTheRequest() {
        run(alice, "trade bob");
        run(bob, "tradedeny alice");
        assertEquals("You denied the trade request from alice.", last(bob));
        assertEquals("bob denied your trade request.", last(alice));
        run(bob, "tradeaccept alice");
        assertEquals("You have no trade request from that player.", last(bob));
    }

    @Test
    void cancelWithdrawsTheRequest() {
        run(alice, "trade bob");
        run(alice, "tradecancel bob");
        assertEquals("You cancelled the trade request to bob.", last(alice));
        assertEquals("alice cancelled the trade request.", last(bob));
        run(bob, "tradeaccept alice");
        assertEquals("You have no trade request from that player.", last(bob));
    }

    @Test
    void blockRefusesAndUnblocks() {
        run(bob, "tradeblock alice");
        assertEquals("You blocked trades from alice.", last(bob));
        run(alice, "trade bob");
        assertEquals("That player blocked trades from you.", last(alice));
        run(bob, "tradeblock alice");
        assertEquals("You unblocked trades from alice.", last(bob));
        run(alice, "trade bob");
        assertEquals("Sent a trade request to bob (expires in 60 seconds).", last(alice));
    }

    @Test
    void toggleRefusesBothWaysUntilToggledBack() {
        run(bob, "tradetoggle");
        run(alice, "trade bob");
        assertEquals("That player disabled all trades.", last(alice));
        run(bob, "trade alice");
        assertEquals("Your trades are globally disabled. Use /tradetoggle to enable.", last(bob));
        run(bob, "tradetoggle");
        assertEquals("You now accept trade requests again.", last(bob));
        run(alice, "trade bob");
        assertEquals("Sent a trade request to bob (expires in 60 seconds).", last(alice));
    }

    @Test
    void offeredItemsAreMirroredATickLater() {
        trade();
        offer(alice, Material.DIAMOND, 5, 10);
        // The partner's mirror is redrawn one tick later, so right after the offer bob's slot 14,
        // the mirror of alice's 10, is still empty.
        assertNull(top(bob, 14));
        server.tick(1);
        assertEquals(5, top(bob, 14).getAmount());
        // Clicking 10 again takes the diamonds back onto alice's cursor, and the next tick clears
        // the mirror.
        alice.click(10);
        server.tick(1);
        assertNull(top(bob, 14));
    }

    @Test
    void bothAcceptsCompleteTheTradeAfterTheCountdown() {
        tradeWithOffers();
        alice.click(50);
        bob.click(50);
        assertEquals("ACCEPTED", name(top(alice, 50)));
        assertEquals("Both players accepted. Trade completes in 5 seconds.", last(alice));
        // Both accepts start a 100-tick countdown; at tick 99 the view is still open and the last
        // notice says 1 second, and tick 100 swaps the grids.
        server.tick(99);
        assertEquals("Trade completes in 1 seconds.", last(bob));
        assertNotNull(alice.getOpenInventory());
        server.tick(1);
        assertEquals("Trade completed successfully.", last(alice));
        // The offers swap: alice ends with bob's 3 emeralds and none of her 5 diamonds, bob the
        // reverse, and both views close.
        assertEquals(List.of(3, 0), List.of(count(alice, Material.EMERALD), count(alice, Material.DIAMOND)));
        assertEquals(List.of(5, 0), List.of(count(bob, Material.DIAMOND), count(bob, Material.EMERALD)));
        assertNull(alice.getOpenInventory());
        assertNull(bob.getOpenInventory());
    }

    @Test
    void cancelButtonRefundsEachOwnGrid() {
        tradeWithOffers();
        // One tick first so each mirror shows the partner's offer; the cancel must still return
        // only each player's own grid.
        server.tick(1);
        alice.click(48);
        assertEquals("The trade has been cancelled.", last(bob));
        assertEquals(List.of(5, 0), List.of(count(alice, Material.DIAMOND), count(alice, Material.EMERALD)));
        assertEquals(List.of(3, 0), List.of(count(bob, Material.EMERALD), count(bob, Material.DIAMOND)));
        assertNull(bob.getOpenInventory());
    }

    @Test
    void closingTheViewCancelsAndRefundsOnce() {
        tradeWithOffers();
        alice.closeInventory();
        String reason = "The trade has been cancelled because someone closed the inventory.";
        // The cancel also closes bob's view; the count of one checks that this second close does
        // not cancel, and message alice, again.
        assertEquals(1, alice.texts().stream().filter(reason::equals).count());
        assertEquals(reason, last(bob));
        assertEquals(5, count(alice, Material.DIAMOND));
        assertEquals(3, count(bob, Material.EMERALD));
        assertNull(bob.getOpenInventory());
    }

    @Test
    void disablingCancelsTradesAndDropsRequestTimeouts() {
        StandInPlayer carol = server.join("carol");
        // carol's request to alice is still pending with its 1200-tick expiry when the server
        // stops, and a full expiry span later carol must have had no expiry line.
        run(carol, "trade alice");
        trade();
        offer(alice, Material.DIAMOND, 5, 10);
        server.stop();
        assertEquals("Trade has been cancelled due to plugin disable.", last(bob));
        assertEquals(5, count(alice, Material.DIAMOND));
        server.tick(1200);
        assertTrue(carol.texts().stream().noneMatch(text -> text.contains("expired")));
    }
}
